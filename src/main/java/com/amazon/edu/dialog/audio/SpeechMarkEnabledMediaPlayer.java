package com.amazon.edu.dialog.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wrapper around Android {@link MediaPlayer} that tracks speech marks associated
 * with the audio being played.
 */
public class SpeechMarkEnabledMediaPlayer extends MediaPlayer {
    private static final String TAG = "SpeechMarkMediaPlayer";

    /**
     * Volatile because it is written on the caller's thread and read by the word thread.
     */
    private volatile boolean mCheckProgress = false;
    /**
     * Only the thread stored here keeps polling. Each start() replaces it, so an older thread
     * exits at its next loop check.
     */
    private volatile Thread mWordThread;
    /**
     * Keyed by mark time, compared against getCurrentPosition(), so times must be in milliseconds.
     */
    private TreeMap<Integer, WordPosition> mWords;
    private Map<Integer, Boolean> mWordAnnounced;

    private OnWordStartedListener mWordStartedListener;
    private OnWordsCompletedListener mWordsCompletedListener;
    private OnStoppedListener mOnStoppedListener;

    private Runnable mWordObserver = new Runnable() {
        @Override
        public void run() {
            // poll the playback position and announce each word once when it is reached
            while (mCheckProgress && Thread.currentThread() == mWordThread) {
                if (mWordStartedListener != null && mWords != null) {
                    // Takes the latest mark at or before the current position. With marks at 0,
                    // 350 and 800 ms and position 500, it takes 350. A mark passed entirely within
                    // one poll interval is never announced.
                    Integer timeKey = mWords.floorKey(getCurrentPosition());
                    if (timeKey != null) {
                        // Each word is announced at most once per data source. Pausing and
                        // restarting keeps the flags, so words are not repeated.
                        if (mWordAnnounced.get(timeKey) != null && !mWordAnnounced.get(timeKey)) {
                            WordPosition wp = mWords.get(timeKey);
                            mWordStartedListener.wordStarted(wp.getWord(), wp.getStart(), wp.getEnd());
                            mWordAnnounced.put(timeKey, true);
                        }
                    }
                }

                try {
                    // This 100 ms poll sets how late a word can be announced. An interrupt is
                    // ignored and the loop condition decides whether to continue.
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Internal callback wrapping the listener passed to
     * {@link SpeechMarkEnabledMediaPlayer#setOnCompletionListener}. The player keeps its own
     * {@link MediaPlayer.OnCompletionListener} registered so it knows when to stop checking
     * progress, and that listener calls this one.
     */
    private interface OnWordsCompletedListener {

        /**
         * Called when all words have finished playing.
         */
        void onCompletion();
    }

    /**
     * Class for handling a word-level speech mark.
     */
    public static class SpeechMark {
        private Integer time;
        private Integer start;
        private Integer end;
        private String value;
        private String type;

        /**
         * Constructor for the speech mark object.
         *
         * @param time timestamp of speech mark
         * @param start start of word in string being spoken
         * @param end end of word in string being spoken
         * @param value the value of word starting at start and ending at end
         * @param type the type of word in the string being spoken
         */
        public SpeechMark(Integer time,
                          Integer start,
                          Integer end,
                          String value,
                          String type) {
            this.time = time;
            this.start = start;
            this.end = end;
            this.value = value;
            this.type = type;
        }

        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        public Integer getStart() { return start; }
        public void setStart(Integer start) { this.start = start; }

        public Integer getEnd() { return end; }
        public void setEnd(Integer end) { this.end = end; }

        public Integer getTime() { return time; }
        public void setTime(Integer time) { this.time = time; }
    }

    /**
     * Data class for tracking start/end position of a word in a certain block of text.
     */
    private class WordPosition {
        private String word;
        private Integer start;
        private Integer end;

        /**
         * Constructor for initializing the word position in a given text.
         *
         * @param word word in text to observe
         * @param start starting index of word in text
         * @param end ending index of word in text
         */
        public WordPosition(String word, Integer start, Integer end) {
            this.word = word;
            this.start = start;
            this.end = end;
        }

        public String getWord() { return word; }
        public Integer getStart() { return start; }
        public Integer getEnd() { return end; }
    }

    public interface OnStoppedListener {
        /**
         * Called when the speech marks player is stopped.
         */
        void onStopped(MediaPlayer mp);
    }

    public interface OnWordStartedListener {
        /**
         * Called when progressing from one word to the next.
         *
         * @param word current word playing back
         * @param start character index of word within text string that is being spoken
         * @param end character index of word within text string that is being spoken
         */
        void wordStarted(String word, Integer start, Integer end);
    }

    public SpeechMarkEnabledMediaPlayer() {
        // The internal listener is registered once here and never replaced, because the overridden
        // setter only swaps the wrapped listener.
        super.setOnCompletionListener(mOnCompletionListener);
    }

    /**
     * Sets the listener called when reaching the start of a word.
     *
     * @param onWordStartedListener the listener
     */
    public void setOnWordStartedListener(OnWordStartedListener onWordStartedListener) {
        mWordStartedListener = onWordStartedListener;
    }

    /**
     * Sets the listener called when stopping speech playback.
     *
     * @param onStoppedListener the listener
     */
    public void setOnStoppedListener(OnStoppedListener onStoppedListener) {
        mOnStoppedListener = onStoppedListener;
    }

    /**
     * Default {@link MediaPlayer.OnCompletionListener}
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mWordsCompletedListener != null) {
                mWordsCompletedListener.onCompletion();
            }
            // Ends polling so the word thread exits after playback completes.
            mCheckProgress = false;
        }
    };

    /**
     * set the {@link MediaPlayer.OnCompletionListener} to this instance.
     *
     * @param onCompletionListener the listener
     */
    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener onCompletionListener) {
        // The caller's listener is wrapped rather than registered, so the internal completion
        // handling stays in place. Passing null removes it.
        if (onCompletionListener != null) {
            final SpeechMarkEnabledMediaPlayer player = this;
            mWordsCompletedListener = new OnWordsCompletedListener() {
                @Override
                public void onCompletion() {
                    onCompletionListener.onCompletion(player);
                }
            };
        } else {
            mWordsCompletedListener = null;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException,
        IllegalArgumentException, SecurityException, IllegalStateException {
        // The cast selects the two-argument overload instead of calling this method again.
        setDataSource(path, (List<SpeechMark>) null);
    }

    /**
     * Set the data source for this SpeechMarkEnabledMediaPlayer
     *
     * @param path uri to the file to be played
     * @param speechMarks list of words and times of the start of that word in a given stream of audio
     *
     * @throws IOException if unable to perform I/O to read or play music file
     * @throws IllegalArgumentException if invalid argument is passed as an argument
     * @throws SecurityException if invalid write or update permissions
     * @throws IllegalStateException if called in an invalid state.
     */
    public void setDataSource(String path, List<SpeechMark> speechMarks) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        // A null path is only logged, and the previous source and marks are left in place.
        if (path == null) {
            Log.e(TAG, "Null data source passed in");
        } else {
            super.setDataSource(path);
            if (speechMarks != null) {
                //set up words
                mWords = new TreeMap<>();
                mWordAnnounced = new HashMap<>();
                for (SpeechMark sm : speechMarks) {
                    // Time, start and value must be non-null. A repeated time overwrites the
                    // earlier mark. The end is start plus the value's length: start 4 with "cat"
                    // gives 7.
                    mWords.put(sm.getTime(),
                        new WordPosition(sm.getValue(), sm.getStart(), sm.getStart() + sm.getValue().length()));
                    mWordAnnounced.put(sm.getTime(), false);
                }
            } else {
                mWords = null;
                mWordAnnounced = null;
            }
        }
    }

    /**
     * Start thread tracking word positions/lengths from speech marks in media player playback.
     */
    @Override
    public void start() {
        // If super.start() throws, no word thread is started.
        super.start();
        // Set before the thread starts so its loop does not exit immediately.
        mCheckProgress = true;
        Thread wordThread = new Thread() {
            public void run() {
                mWordObserver.run();
            }
        };
        // Assigned before start() so the new thread sees itself as current and any previous thread
        // ends.
        mWordThread = wordThread;
        wordThread.start();
    }

    /**
     * Pause the speech mark observation thread.
     *
     * @throws IllegalStateException if unable to pause due to an invalid state.
     */
    @Override
    public void pause() {
        super.pause();
        // Polling stops; a later start() spawns a new word thread.
        mCheckProgress = false;
    }

    /**
     * Stops playback and the speech mark observation thread, then notifies the stopped listener.
     *
     * @throws IllegalStateException if the internal player engine has not been
     * initialized; or {@link #prepare} has not been called.
     */
    @Override
    public void stop() {
        super.stop();
        mCheckProgress = false;
        // The stopped listener is called synchronously on the thread that called stop().
        if (mOnStoppedListener != null) mOnStoppedListener.onStopped(this);
    }
}
