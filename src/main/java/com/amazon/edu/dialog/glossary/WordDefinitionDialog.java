/*
 * Shows the definition of one word in a dialog that flips and scales in, loads the definition
 * asynchronously through the current profile manager, and lists the result in a RecyclerView.
 * Buttons speak the word, with a fallback from fetched audio to text-to-speech, and remove it
 * through the callback when deletion is allowed. dismiss plays the reverse animation and closes
 * the window only when the animation ends, but reports the dismissal to the callback immediately.
 * Static helpers size the dialog window as a resource-defined fraction of the screen.
 */
package com.amazon.edu.dialog.glossary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.audio.PollyAudioController;
import com.amazon.edu.dialog.audio.TextToSpeechController;
import com.amazon.edu.dialog.databases.cache.GlossaryDefinitionCache;
import com.amazon.edu.dialog.glossary.adapters.NoDefinitionFoundAdapter;
import com.amazon.edu.dialog.glossary.adapters.WordDefinitionAdapter;
import com.amazon.edu.dialog.listeners.OnDialogActionClickCallback;
import com.amazon.edu.dialog.network.v2.definition.AMZNDefinitionResponse;
import com.amazon.edu.dialog.widgets.TextView;

import java.io.IOException;

public class WordDefinitionDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "WordDefinitionDialog";

    private final String word;
    private final TextToSpeechController mTTSController;
    private final PollyAudioController mPollyAudioController;
    private final OnDialogActionClickCallback callback;
    /**
     * Decides whether the remove button is visible; GlossaryFragment passes true.
     */
    private final boolean mAllowDelete;

    /**
     * Only stores its arguments. The views are built in onCreate, which runs when the dialog is
     * first shown.
     */
    public WordDefinitionDialog(Activity activity,
                                    String wordToDefine,
                                    TextToSpeechController ttsController,
                                    PollyAudioController pollyAudioController,
                                    OnDialogActionClickCallback onDialogActionClickCallback,
                                    boolean allowDelete) {
        super(activity);

        word = wordToDefine;
        mTTSController = ttsController;
        mPollyAudioController = pollyAudioController;
        callback = onDialogActionClickCallback;
        mAllowDelete = allowDelete;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.word_definition_dialog);

        // Let's do Skeuomorphic dialog animation!
        AnimatorSet animatorSet = new AnimatorSet();
        View decorView = getWindow().getDecorView();
        // The three 300 ms animators run together on the window's decor view: it turns about the Y
        // axis from -180 to 0 degrees while scaling from 0 to full size, so the whole window flips
        // in.
        animatorSet.play(
                ObjectAnimator.ofFloat(decorView, "rotationY", -180.0f, 0f).setDuration(300))
                .with(ObjectAnimator.ofFloat(decorView, "scaleX", 0.0f, 1.0f).setDuration(300))
                .with(ObjectAnimator.ofFloat(decorView, "scaleY", 0.0f, 1.0f).setDuration(300));
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // LinearLayoutManager defaults to a vertical list, one row per adapter item.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getOwnerActivity());
        recyclerView.setLayoutManager(layoutManager);

        final TextView tvWord = (TextView) findViewById(R.id.word);
        tvWord.setText(word);

        final TextView sayItWord = (TextView) findViewById(R.id.say_it_word);
        sayItWord.setOnClickListener(this);
        // Hide the speak-word button if the TextToSpeech engine is not initialized or voice accessibility is enabled
        sayItWord.setVisibility(
                mTTSController.isInitialized() && !DialogApplication.getUtils().isVoiceAccessibilityEnabled()
                        ? View.VISIBLE : View.GONE);

        final TextView removeWord = (TextView) findViewById(R.id.remove_word);
        removeWord.setOnClickListener(this);
        // When deletion is not allowed the button is GONE, so the remove_word branch of onClick
        // cannot be reached.
        removeWord.setVisibility(mAllowDelete ? View.VISIBLE : View.GONE);

        final ImageView closeImage = (ImageView) findViewById(R.id.close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the overridden dismiss, so closing also animates and notifies the
                // callback.
                dismiss();
            }
        });

        // The switcher starts on its first child and moves to the next one only when a definition
        // result arrives.
        final ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        ((DialogApplication) getContext().getApplicationContext()).getUserManager().getCurrentProfileManager()
                .getDefinition(word, new GlossaryDefinitionCache.DefinitionLoadedCallback() {
            @Override
            public void onDefinition(AMZNDefinitionResponse definitionResponse) {
                RecyclerView.Adapter adapter;
                // A null response and a response without definitionGroups are handled the same
                // way: the list gets a NoDefinitionFoundAdapter and the switcher still advances.
                if (definitionResponse != null && definitionResponse.definitionGroups != null) {
                    adapter = new WordDefinitionAdapter(definitionResponse.definitionGroups);
                } else {
                    Log.e(TAG, "Null Definition Response");
                    adapter = new NoDefinitionFoundAdapter();
                }

                recyclerView.setAdapter(adapter);
                viewSwitcher.showNext();
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error loading definition");
                // A load error closes the dialog through the animated dismiss, which also notifies
                // the callback.
                dismiss();
            }

            @Override
            public void onNetworkError() {
                Log.e(TAG, "Network error when loading definition");
                dismiss();
            }
        });
    }

    /**
     * Each call starts its own closing animation and calls callback.onDismiss at once, before the
     * window is actually removed.
     */
    @Override
    public void dismiss() {
        // do cool Skeuomorphic animation here to dismiss the dialog!
        AnimatorSet animatorSet = new AnimatorSet();
        View decorView = getWindow().getDecorView();
        animatorSet.play(
                ObjectAnimator.ofFloat(decorView, "rotationY", 0f, -180.0f).setDuration(300))
                .with(ObjectAnimator.ofFloat(decorView, "scaleX", 1.0f, 0.0f).setDuration(300))
                .with(ObjectAnimator.ofFloat(decorView, "scaleY", 1.0f, 0.0f).setDuration(300));
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // the window is gone already if the activity was destroyed meanwhile
                if (getWindow().getDecorView().isAttachedToWindow()) {
                    // The qualified super call skips this override; calling dismiss() here would
                    // start the animation again.
                    WordDefinitionDialog.super.dismiss();
                }
            }
        });
        animatorSet.start();

        // The fragment compares this dialog with the one it tracks before dropping its reference.
        callback.onDismiss(this);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.say_it_word) {
            // Playing the word tries the audio URL returned for the word first. An IOException
            // from playback, a lookup error, or a network error each falls back to speaking the
            // word with text-to-speech.
            DialogApplication.logAnalytics(AnalyticsTag.WORD_AUDIO_TAPPED);

            ((DialogApplication) getContext().getApplicationContext()).getUserManager().getCurrentProfileManager()
                    .getWordAudio(word, new GlossaryDefinitionCache.WordLoadedCallback() {
                @Override
                public void onWordLoaded(String url) {
                    try {
                        mPollyAudioController.speak(url);
                    } catch (IOException e) {
                        mTTSController.speak(word, false);
                    }
                }

                @Override
                public void onError() {
                    mTTSController.speak(word, false);
                }

                @Override
                public void onNetworkError() {
                    mTTSController.speak(word, false);
                }
            });
        } else if (viewId == R.id.remove_word) {
            // Dismissing first makes the callback's onDismiss run before onWordRemove, so the
            // glossary reloads after the dialog state has been cleared.
            dismiss();
            callback.onWordRemove(word);

        }
    }

    /**
     * The same scale applies to width and height. For example, a 1080 px wide screen with a factor
     * of 0.9 gives 972 px.
     */
    public static int getDesiredWidth(Context context, DisplayMetrics displayMetrics) {
        return getDesiredDimension(displayMetrics.widthPixels, getDesiredScale(context));
    }

    public static int getDesiredHeight(Context context, DisplayMetrics displayMetrics) {
        return getDesiredDimension(displayMetrics.heightPixels, getDesiredScale(context));
    }

    private static int getDesiredDimension(int dimension, float scale) {
        // The cast truncates toward zero. For example, 1081 × 0.85 = 918.85 becomes 918.
        return (int) (dimension * scale);
    }

    private static float getDesiredScale(Context context) {
        TypedValue outValue = new TypedValue();
        // Passing true resolves references. getFloat reads the raw value as a float, so the
        // resource must hold a plain float.
        context.getResources().getValue(R.dimen.word_definition_factor, outValue, true);

        return outValue.getFloat();
    }
}
