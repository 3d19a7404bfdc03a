package com.amazon.edu.dialog.audio;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.List;

/**
 * This class extends {@link SimpleAudioController} to add functionality for playing
 * speech and word marks based on the given url.
 */
public class PollyAudioController extends SimpleAudioController {

    private static final String TAG = "PollyAudioController";

    /**
     * The parent's private player field is never used by this class. Its getMediaPlayer and
     * setMediaPlayer are overridden, so all parent logic works on this field instead.
     */
    private SpeechMarkEnabledMediaPlayer mediaPlayer;

    /**
     * Plays the audio at the given url immediately, stopping whatever is currently playing.
     * Functionally, speak with speechMarks=null is identical to {@link #speak(String)}.
     *
     * @param url uri of file to play
     * @param speechMarks Speech marks object associated with the speech
     * @param queue currently unused
     *
     * @throws IOException if the url is null or the audio cannot be played.
     */
    public void speak(String url, List<SpeechMarkEnabledMediaPlayer.SpeechMark> speechMarks, boolean queue)
        throws IOException {
        // This check runs before the reset, so a null url leaves the current playback running.
        if (url == null) {
            throw new IOException("Missing url of file to play");
        }

        // Stop and reset return the player to the Idle state, which setDataSource requires.
        resetMediaPlayer();

        // Replaces the previous speech marks. A null list clears them, so no words are announced.
        getSpeechMarkEnabledMediaPlayer().setDataSource(url, speechMarks);

        startMediaPlayer();
    }


    @Override
    public void speak(String url) throws IOException {
        // The queue flag has no effect; playback always replaces what is playing.
        speak(url, null, true);
    }

    /**
     * Plays the audio at the given url immediately, stopping whatever is currently playing.
     * Functionally, speak with speechMarks=null is identical to {@link #speak(String)}.
     *
     * @param url uri of file to play
     * @param speechMarks Speech marks object associated with the speech, can be null
     *
     * @throws IOException if the url is null or the audio cannot be played.
     */
    public void speak(String url, List<SpeechMarkEnabledMediaPlayer.SpeechMark> speechMarks) throws IOException {
        speak(url, speechMarks, true);
    }

	/* listener functions */

    /**
     * Register a callback to be invoked when a word starting after having completed the previous word
     *
     * @param onWordStartedListener The callback that will be run
     */
    public void setOnWordStartedListener(SpeechMarkEnabledMediaPlayer.OnWordStartedListener onWordStartedListener) {
        // Listeners are stored on the current player and need init() first. After destroy() and
        // init(), a new player is created and the listeners must be set again.
        getSpeechMarkEnabledMediaPlayer().setOnWordStartedListener(onWordStartedListener);
    }

    /**
     * Register a callback to be invoked when all the words have completed.
     *
     * @param onCompletionListener the callback that will be run.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        getSpeechMarkEnabledMediaPlayer().setOnCompletionListener(onCompletionListener);
    }

    /**
     * Register a callback to be invoked when the stop function is called.
     *
     * @param onStoppedListener the callback that will be run.
     */
    public void setOnStoppedListener(SpeechMarkEnabledMediaPlayer.OnStoppedListener onStoppedListener) {
        getSpeechMarkEnabledMediaPlayer().setOnStoppedListener(onStoppedListener);
    }


	/* Methods to expose media player interface */

    @Override
    protected void createMediaPlayer() {
        // Must go through setMediaPlayer so the subclass field is the one that gets filled.
        setMediaPlayer(new SpeechMarkEnabledMediaPlayer());
    }

    @Override
    protected MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    protected void setMediaPlayer(MediaPlayer mediaPlayer) {
        // Null is accepted because destroy() clears the player this way.
        if (mediaPlayer != null && !(mediaPlayer instanceof SpeechMarkEnabledMediaPlayer)) {
            throw new IllegalArgumentException("incompatible MediaPlayer type");
        }
        this.mediaPlayer = (SpeechMarkEnabledMediaPlayer) mediaPlayer;
    }

    /**
     * Retrieves the media player.
     *
     * @return the media player, cast as SpeechMarkEnabledMediaPlayer
     */
    protected SpeechMarkEnabledMediaPlayer getSpeechMarkEnabledMediaPlayer() {
        return mediaPlayer;
    }

}
