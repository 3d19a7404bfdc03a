/*
 * Shows one in-app notification as a dialog with an icon, body text, a close button and an action
 * button that opens a story or a collection through the host activity. The notification is stored
 * in the fragment arguments by newInstance and read back in onViewCreated. The action string is
 * parsed by reusing AMZNEvent, and the notification's argument bundle supplies the id and title.
 */
package com.amazon.edu.dialog.main.navigation.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.notifications.DialogNotificationManager;
import com.amazon.edu.dialog.application.notifications.InAppNotification;
import com.amazon.edu.dialog.base.BaseDialogFragment;
import com.amazon.edu.dialog.main.adapters.HeroCarouselPagerAdapter;
import com.amazon.edu.dialog.network.v2.events.AMZNEvent;
import com.amazon.edu.dialog.widgets.TextView;

public class NotificationDialogFragment extends BaseDialogFragment {
    private static final String NOTIFICATION_TAG = "NOTIFICATION";

    /**
     * Stored in the arguments so the notification is restored if the framework recreates the
     * dialog.
     */
    public static NotificationDialogFragment newInstance(InAppNotification notification) {
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(NOTIFICATION_TAG, notification);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notification_dialog, container, false);
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A missing notification dismisses the dialog without wiring any of the buttons.
        final InAppNotification notification = (InAppNotification) getArguments().getSerializable(NOTIFICATION_TAG);
        if (notification == null) {
            // If we don't have a notification to display, dismiss the dialog.
            dismiss();
        } else {
            ImageView iconImage = (ImageView) view.findViewById(R.id.notification_icon);
            // iconResId is a drawable resource id, so it is set directly on the view.
            iconImage.setImageResource(notification.iconResId);

            TextView bodyText = (TextView) view.findViewById(R.id.notification_body);
            bodyText.setText(notification.body);

            Button dismissButton = (Button) view.findViewById(R.id.notification_close_button);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            Button actionButton = (Button) view.findViewById(R.id.notification_action_button);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doAction(notification.action, notification.actionArgs);
                }
            });

        }
    }

    /**
     * Builds a temporary AMZNEvent only to turn the action string into an EventAction; when
     * getAction returns null, nothing is opened and the dialog is just dismissed.
     */
    private void doAction(String actionStr, Bundle args) {
        AMZNEvent event = new AMZNEvent();
        event.action = actionStr;
        AMZNEvent.EventAction action = event.getAction();
        if (action != null) {
            // COLLECTION actions read the collection id from the bundle, and every other action
            // reads the story id; the title is read as well. The host activity must implement
            // HeroCarouselListener or the cast throws, and args must be non-null whenever an
            // action is found.
            String param = args.getString(action == AMZNEvent.EventAction.COLLECTION
                    ? DialogNotificationManager.COLLECTION_ID : DialogNotificationManager.STORY_ID);
            ((HeroCarouselPagerAdapter.HeroCarouselListener) getActivity()).heroCarouselSelected(action, param,
                    args.getString(DialogNotificationManager.TITLE));
        }
        // The dialog closes after any action tap, whether or not an action was found.
        dismiss();
    }
}
