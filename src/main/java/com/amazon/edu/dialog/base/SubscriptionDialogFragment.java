package com.amazon.edu.dialog.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.databases.managers.SubscriptionManager;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.TextView;

/*
  Subscription Dialog Fragment
 */
public class SubscriptionDialogFragment extends BaseDialogFragment {

    /**
     * Create a new instance of the Subscription Dialog Fragment, providing
     * the subscription status as an argument Bundle.
     */
    public static SubscriptionDialogFragment newInstance(SubscriptionManager.SubscriptionStatus status) {
        SubscriptionDialogFragment fragment = new SubscriptionDialogFragment();
        Bundle args = new Bundle();
        // Stored as the constant's name. onCreate turns it back with valueOf, so this round trip
        // holds only while toString returns that name.
        args.putString("status", status.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener associated with this dialog.
     */
    private SubscriptionDialogListener mListener;

    /**
     * The current state associated with this dialog.
     */
    private SubscriptionManager.SubscriptionStatus currentState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        if (!(activity instanceof SubscriptionDialogListener)) {
            // The activity doesn't implement the interface, throw exception
            throw new IllegalStateException("Activity " + activity.getClass().getName()
                    + " does not implement SubscriptionDialogListener");
        }
        // Instantiate the Listener so we can send events to the host
        mListener = (SubscriptionDialogListener) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the default dialog window background so only the inflated layout's own drawing
        // shows.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Convert string to current state.
        currentState = SubscriptionManager.SubscriptionStatus.valueOf(getArguments().getString("status"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View currentLayout = inflater.inflate(R.layout.subscription_dialog, container, false);
        TextView title = (TextView) currentLayout.findViewById(R.id.pop_up_title);
        TextView message = (TextView) currentLayout.findViewById(R.id.pop_up_text);
        TextView button = (TextView) currentLayout.findViewById(R.id.pop_up_button);
        ImageView image = (ImageView) currentLayout.findViewById(R.id.pop_up_image);
        // Only ACTIVE fills in the text and image. Any other status keeps the layout's default
        // content but still gets the click handler below.
        switch (currentState) {
            case ACTIVE:
                title.setText(R.string.pop_up_message_subscribed_title);
                message.setText(R.string.pop_up_message_subscribed_text);
                button.setText(R.string.pop_up_message_subscribed_button);
                UiUtils.setBackground(getActivity(), image, R.drawable.bashful_dinosaur);
                break;
            default:
                break;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify listener that the button has been clicked.
                mListener.onSubscriptionDialogDismiss();
                // The host is told first, then the dialog closes. mListener is set in onAttach and
                // cleared only in onDetach, so a click while attached always reaches a host.
                dismiss();
            }
        });
        return currentLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment does not keep the detached activity alive.
        mListener = null;
    }

    /**
     * The interface for all Subscription Dialog Fragment listeners.
     */
    public interface SubscriptionDialogListener {
        // Method to be called if the button is clicked.
        void onSubscriptionDialogDismiss();
    }
}
