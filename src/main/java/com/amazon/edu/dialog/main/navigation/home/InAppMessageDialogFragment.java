/*
 * Shows one in-app message as a dialog with a transparent window: an image described by the
 * message content, and a close image that logs an analytics event and dismisses. The message
 * travels as a serializable entry in the fragment arguments, set by newInstance and read back in
 * onCreateView.
 */
package com.amazon.edu.dialog.main.navigation.home;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.application.notifications.InAppMessage;
import com.amazon.edu.dialog.base.BaseDialogFragment;
import com.amazon.edu.dialog.bitmaps.BitmapCache;

public class InAppMessageDialogFragment extends BaseDialogFragment {

    private static final String IN_APP_MESSAGE_TAG = "IN_APP_MESSAGE";

    /**
     * The framework keeps fragment arguments when it recreates the fragment, so the message
     * survives without extra state saving.
     */
    public static InAppMessageDialogFragment newInstance(InAppMessage inAppMessage) {
        InAppMessageDialogFragment fragment = new InAppMessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(IN_APP_MESSAGE_TAG, inAppMessage);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Logged each time the view is created, so a recreated dialog logs the display again.
        DialogApplication.logAnalytics(AnalyticsTag.IN_APP_MESSAGE_DISPLAYED);
        View layout = inflater.inflate(R.layout.in_app_message_dialog, container, false);
        // Clears the window background so only the inflated layout shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        InAppMessage inAppMessage = (InAppMessage) getArguments().getSerializable(IN_APP_MESSAGE_TAG);
        // A missing message dismisses the dialog, but the empty layout is still returned.
        if (inAppMessage == null) {
            // If we don't have a message to display, dismiss the dialog.
            dismiss();
        } else {
            ImageView inAppMessageImage = (ImageView) layout.findViewById(R.id.in_app_message_image);
            BitmapCache.loadBitmapIntoImageView(this, inAppMessage.image, inAppMessageImage);
            // The content text appears only as the image's content description, for accessibility
            // services.
            inAppMessageImage.setContentDescription(inAppMessage.content);

            ImageView inAppMessageCloseImage = (ImageView) layout.findViewById(R.id.in_app_message_close_image);
            BitmapCache.loadBitmapIntoImageView(this, inAppMessage.closeButtonImage, inAppMessageCloseImage);
            inAppMessageCloseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogApplication.logAnalytics(AnalyticsTag.IN_APP_MESSAGE_CLOSED);
                    dismiss();
                }
            });
            inAppMessageCloseImage.setContentDescription(inAppMessage.closeButtonText);
        }
        return layout;
    }
}
