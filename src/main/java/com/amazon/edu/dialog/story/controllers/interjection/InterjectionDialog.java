/*
 * Builds and shows a dialog from the story_interjection_dialog layout, with a message and up to
 * two image buttons. The constructor only stores the text, type and optional button contents;
 * buildAndShow inflates the view, fills or hides each part, tells the callback the dialog will
 * show, then shows it. Tapping a button dismisses the dialog and reports the interjection type
 * together with that button's activated flag.
 */
package com.amazon.edu.dialog.story.controllers.interjection;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.widgets.TextView;

public class InterjectionDialog {

    public enum InterjectionType {
        LOW_VOLUME, TURN_ON_READ_TO_ME
    }

    protected static class ButtonContents {
        @DrawableRes public final int drawableResId;
        @StringRes public final int descriptionResId;
        /**
         * Value passed as the action argument of interjectionButtonTapped when this button is
         * tapped; for example, LowVolumeInterjection gives its checkmark button true and its close
         * button false.
         */
        public final boolean activated;

        public ButtonContents(@DrawableRes int drawableResId,
                              @StringRes int descriptionresId,
                              boolean activated) {
            this.drawableResId = drawableResId;
            this.descriptionResId = descriptionresId;
            this.activated = activated;
        }
    }

    private final String mMessage;
    private final InterjectionType mType;
    private final ButtonContents mFirstButtonContents;
    private final ButtonContents mSecondButtonContents;

    public interface InterjectionButtonCallback {
        void interjectionWillShow(InterjectionType type);
        void interjectionButtonTapped(InterjectionType type, boolean action);
    }

    public InterjectionDialog(String message,
                              InterjectionType type,
                              @Nullable ButtonContents firstButton,
                              @Nullable ButtonContents secondButton) {
        mMessage = message;
        mType = type;
        mFirstButtonContents = firstButton;
        mSecondButtonContents = secondButton;
    }

    public void buildAndShow(Context context, InterjectionButtonCallback callback) {
        View interjectionView = LayoutInflater.from(context).inflate(R.layout.story_interjection_dialog, null, false);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).setView(interjectionView).create();
        // A touch outside the dialog does not close it, so a button tap is the expected way to
        // close it and to report a choice.
        alertDialog.setCanceledOnTouchOutside(false);

        // Don't dim the content behind the dialog
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Setup message text
        TextView messageTextview = interjectionView.findViewById(R.id.interjection_text);
        // A null message hides the text view, leaving a dialog with buttons only.
        setupText(messageTextview, mMessage);

        // Setup button 1
        RelativeLayout firstButtonContainer = interjectionView.findViewById(R.id.interjection_first_button);
        ImageView firstButtonView = interjectionView.findViewById(R.id.interjection_first_button_image);
        // Both buttons go through the same setup, and each keeps its own contents in its click
        // handler.
        setupButton(context, firstButtonContainer, firstButtonView, mFirstButtonContents, callback, alertDialog);

        // Setup button 2
        RelativeLayout secondButtonContainer = interjectionView.findViewById(R.id.interjection_second_button);
        ImageView secondButtonView = interjectionView.findViewById(R.id.interjection_second_button_image);
        setupButton(context, secondButtonContainer, secondButtonView, mSecondButtonContents, callback, alertDialog);

        // This call needs a non-null callback, unlike the tap handler, which skips a null one. It
        // runs before show, so the listener hears about the dialog before it appears.
        callback.interjectionWillShow(mType);
        alertDialog.show();
    }

    private void setupText(TextView textView, String interjectionText) {
        if (interjectionText == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(interjectionText);
        }
    }

    private void setupButton(Context context, RelativeLayout buttonContainer, ImageView image, final ButtonContents contents,
                             final InterjectionButtonCallback callback, final AlertDialog dialog) {

        // Null contents hide the whole container, which makes a one-button dialog possible.
        if (contents == null) {
            buttonContainer.setVisibility(View.GONE);
        } else {
            buttonContainer.setContentDescription(context.getResources().getString(contents.descriptionResId));
            image.setImageResource(contents.drawableResId);

            buttonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed first, so it closes even when there is no callback
                    // to report to.
                    dialog.dismiss();
                    if (callback != null) {
                        callback.interjectionButtonTapped(mType, contents.activated);
                    }
                }
            });
        }
    }
}
