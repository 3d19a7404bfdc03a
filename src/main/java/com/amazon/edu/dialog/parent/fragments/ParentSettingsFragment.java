/*
 * Settings screen for the parent area. It inflates a layout, seeds the notifications switch from
 * the current user's settings and writes each toggle straight back. The FAQ, terms, clear-cache
 * and logout taps go to the hosting activity through the nested listener interface. The host is
 * captured in onAttach and dropped in onDetach, so the click handlers can only reach it while the
 * fragment is attached. onViewCreated wires every widget once the layout exists, and the footer
 * shows the installed package's version name.
 */
package com.amazon.edu.dialog.parent.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.widgets.EmberTypeface;
import com.amazon.edu.dialog.widgets.Switch;
import com.amazon.edu.dialog.widgets.TextView;

public class ParentSettingsFragment extends BaseFragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; each button handler below
     * dereferences it, so those handlers depend on the fragment being attached when tapped.
     */
    private ParentSettingsFragmentListener mListener;

    /**
     * Generates a new instance of the fragment
     * @return  The new instance
     */
    public static ParentSettingsFragment newInstance() {
        return new ParentSettingsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than on the first tap, since the button handlers call back
        // into this listener.
        if (activity instanceof ParentSettingsFragmentListener) {
            mListener = (ParentSettingsFragmentListener)activity;
        } else {
            throw new IllegalStateException(activity.getClass().getSimpleName() +
                    " must implement ParentSettingsFragmentListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parent_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setViewListeners(view);
    }

    @Override
    public void onDetach() {
        // Released before the superclass detach so the fragment no longer holds the activity once
        // it leaves.
        mListener = null;
        super.onDetach();
    }

    private void setViewListeners(View view) {
        final Switch notificationSwitch = (Switch)view.findViewById(R.id.notifications_switch);
        // The initial value is applied before the change listener is installed, so seeding the
        // switch does not write the setting back.
        notificationSwitch.setChecked(getCurrentUserSettings().areNotificationsEnabled());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean areNotificationsEnabled) {
                // Each toggle is persisted immediately under the current user's directed id; there
                // is no separate save step.
                getCurrentUserSettings().setAreNotificationsEnabled(areNotificationsEnabled, getCurrentUser().getDirectedId());
            }
        });
        notificationSwitch.setTypeface(EmberTypeface.LIGHT);

        view.findViewById(R.id.faq_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.showFAQ();
            }
        });
        // The FAQ row keeps its click handler but is hidden, so it cannot be reached from this
        // screen.
        view.findViewById(R.id.faq_link).setVisibility(View.GONE);

        view.findViewById(R.id.terms_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.showTerms();
            }
        });

        view.findViewById(R.id.clear_cache_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.clearCache();
            }
        });

        // The logout button may be missing from the layout.
        try {
             view.findViewById(R.id.log_out).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.signOut();
                }
            });
        } catch (Throwable e) {
            // A failure here only logs, and setup continues, so the build number is still filled
            // in.
            Log.e("devTag", "Caught exception with logout button - does it exist in the layout?");
        }

        TextView buildNumberTextView = (TextView) view.findViewById(R.id.settings_build_number);
        try {
            // Flag 0 asks only for basic package info, and versionName from it is enough to make
            // the footer read "Build: " followed by the version name.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            buildNumberTextView.setText("Build: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException ne) {
            // If the app's own package cannot be found, the footer is left blank rather than
            // showing the bare label.
            buildNumberTextView.setText("");
        }
    }

    /**
     * Callbacks the host activity must implement; each corresponds to one row on the settings
     * screen.
     */
    public interface ParentSettingsFragmentListener {
        void showFAQ();
        void showTerms();
        void signOut();
        void clearCache();
    }

}
