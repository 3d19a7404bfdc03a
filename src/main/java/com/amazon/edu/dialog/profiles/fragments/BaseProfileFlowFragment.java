/*
 * Base class for screens in the profile flow. It finds the title, subtitle, back-button and
 * close-button views by fixed IDs in onViewCreated and routes back and close taps to the host's
 * BaseProfileFragmentListener. Each subclass layout must contain those IDs. Subclasses must call
 * super.onViewCreated before setTitleText, setSubtitleText, setTitleDescription or showBackButton,
 * because the views those setters use are only assigned there.
 */
package com.amazon.edu.dialog.profiles.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.profiles.BaseProfileFragmentListener;
import com.amazon.edu.dialog.widgets.TextView;

public class BaseProfileFlowFragment extends BaseFragment {

    private BaseProfileFragmentListener mListener;

    private TextView titleTextView;
    private TextView subtitleTextView;
    private View backButtonView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to a host without the listener throws immediately.
        if (activity instanceof BaseProfileFragmentListener) {
            mListener = (BaseProfileFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement BaseProfileFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleTextView = (TextView) view.findViewById(R.id.profile_flow_title);
        subtitleTextView = (TextView) view.findViewById(R.id.profile_flow_subtitle);

        // The back view is kept in a field so showBackButton can change it later. The close view
        // is only wired up here.
        backButtonView = view.findViewById(R.id.profile_flow_back_button);
        backButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.back();
            }
        });

        View closeButtonView = view.findViewById(R.id.profile_flow_close_button);
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.cancel();
            }
        });
    }

    /**
     * Requires onViewCreated to have run, otherwise titleTextView is still null.
     */
    protected void setTitleText(@StringRes int resId) {
        titleTextView.setText(resId);
    }

    protected void setTitleDescription(String description) {
        titleTextView.setContentDescription(description);
    }

    protected void setSubtitleText(@StringRes int resId) {
        subtitleTextView.setText(resId);
    }

    /**
     * INVISIBLE rather than GONE keeps the header layout stable when the back button is hidden.
     */
    protected void showBackButton(boolean isMobile) {
        backButtonView.setVisibility((isMobile) ? View.VISIBLE : View.INVISIBLE);
    }
}
