package com.amazon.edu.dialog.audio;

import android.app.Application;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Singleton wrapper around the {@link TextToSpeech} engine.
 */
public class TextToSpeechController {
    private static final String TAG = "TextToSpeechController";

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static TextToSpeechController sInstance;

    private TextToSpeech mTextToSpeech;
    private boolean mIsInitialized = false;

    private TextToSpeechController() {
    }

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static TextToSpeechController getInstance() {
        if (sInstance == null)
            sInstance = new TextToSpeechController();
        return sInstance;
    }

    /**
     * Initialize the TextToSpeech instance with the given locale.
     */
    public void init(Application context, final Locale locale) {
        // The flag becomes true only in onInit, which runs asynchronously. Until then speak and
        // stop do nothing, and another init call builds another engine.
        if (!mIsInitialized) {
            mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // After an error the flag stays false, so every later speak and stop is
                    // silently ignored.
                    if (status == TextToSpeech.ERROR)
                        Log.e(TAG, "Error initializing text to speech controller");
                    else {
                        Log.i(TAG, "Text to speech initialized");
                        mTextToSpeech.setLanguage(locale);
                        mIsInitialized = true;
                    }
                }
            });
        }
    }

    /**
     * Speaks the given text.
     *
     * @param text text to speak
     * @param queue If true, text added to queue to be processed. If false, existing queue flushed
     * for this text to be played immediately.
     */
    @SuppressWarnings("deprecation")
    public void speak(CharSequence text, boolean queue) {
        if (mIsInitialized) {
            // QUEUE_FLUSH drops any pending utterances before speaking this one.
            int queueMode = queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
            // Versions before Lollipop need the String overload with a parameter map; later
            // versions take the CharSequence, a Bundle and an utterance id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mTextToSpeech.speak(text.toString(), queueMode, new HashMap<String, String>());
            } else {
                mTextToSpeech.speak(text, queueMode, null, "");
            }
        }
    }

    /**
     * Stops whatever is being played.
     */
    public void stop() {
        if (mIsInitialized) {
            mTextToSpeech.stop();
        }
    }

    public boolean isInitialized() { return mIsInitialized; }
}
