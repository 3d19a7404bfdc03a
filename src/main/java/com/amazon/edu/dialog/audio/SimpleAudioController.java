package com.amazon.edu.dialog.audio;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

/**
 * Simple wrapper around {@link MediaPlayer} to stream audio from a specific source
 * given by a string filepath.
 */
public class SimpleAudioController {
    protected static final String TAG = "SimpleAudioController";

    private MediaPlayer mediaPlayer;
    /**
     * Guards every player access except speak(), whose setDataSource call needs init() first.
     */
    private boolean mIsInitialized = false;

    /**
     * Initialize the {@link MediaPlayer}
     */
    public void init(Application context, Locale locale) {
        // initialize MediaPlayer only if its not already initialized
        if (!isInitialized()) {
            // A second init() is a no-op, and the context and locale are not used here.
            createMediaPlayer();
            Log.i(TAG, getClass().getSimpleName() + " initialized");
            mIsInitialized = true;
        }
    }

    /**
     * Destroys the {@link MediaPlayer}
     */
    public void destroy() {
        if (isInitialized()) {
            Log.i(TAG, getClass().getSimpleName() + " destroyed");
            mIsInitialized = false;
            stop();
            getMediaPlayer().release();
            // Drops the released player; a later init() creates a fresh one.
            setMediaPlayer(null);
        }
    }

    /**
     * Streams audio data from given filepath. Resets existing {@link MediaPlayer}.
     *
     * @param filepath path or uri of the file to be played
     *
     * @throws IOException if there is an issue playing audio file.
     */
    public void speak(String filepath) throws IOException {
        resetMediaPlayer();
        getMediaPlayer().setDataSource(filepath);
        startMediaPlayer();
    }

    /**
     * Stops whatever is being played.
     */
    public void stop() {
        // stop whatever is currently playing
        if (isInitialized()) {
            MediaPlayer mp = getMediaPlayer();
            // stop() is only called while playing. reset() always follows so a new data source can
            // be set.
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
        }
    }

    /**
     * Check if {@link MediaPlayer} is initialized
     *
     * @return true if initialized, else false.
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

	/* Methods to expose media player interface */

    /**
     * Creates the {@link #mediaPlayer}.
     */
    protected void createMediaPlayer() {
        setMediaPlayer(new MediaPlayer());
    }

    /**
     * Sets the {@link MediaPlayer}.
     *
     * @param mediaPlayer the set MediaPlayer
     */
    protected void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Retrieves the {@link #mediaPlayer}.
     *
     * @return the {@link #mediaPlayer}.
     */
    protected MediaPlayer getMediaPlayer() { return mediaPlayer; }

    /**
     * Resets the {@link #mediaPlayer}.
     */
    protected void resetMediaPlayer() {
        if (isInitialized()) {
            stop();
        }
    }

    /**
     * Starts the {@link #mediaPlayer}.
     *
     * @throws IOException if there is an issue with playing audio.
     */
    protected void startMediaPlayer() throws IOException {
        // Without init() nothing is prepared or started, and no error is raised.
        if (isInitialized()) {
            MediaPlayer mp = getMediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare() is synchronous, so it blocks the calling thread until the source is
            // loaded. The stream type has to be set before this call.
            mp.prepare();
            mp.start();
        }
    }
}
