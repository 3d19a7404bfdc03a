/*
 * Shows the profile-picker screen. It displays either a grid of existing profiles followed by an
 * add-profile tile, or a no-profiles view, with a progress bar while loading. toggleViews switches
 * between the LOADING, NO_PROFILES and PROFILES states and records the current one in
 * mCurrentState. onResume rebuilds the grid from the profile manager and, one second later,
 * applies mCurrentState again. Tile clicks pass a profile ID to the host, or null for the add
 * tile. onViewCreated may also show a one-time subscription dialog or ask the host to show a
 * notification popup.
 */
package com.amazon.edu.dialog.profiles.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.base.SubscriptionDialogFragment;
import com.amazon.edu.dialog.databases.managers.SubscriptionManager;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.main.adapters.ImagesGridAdapter;
import com.amazon.edu.dialog.profiles.models.ProfileAvatarUrlAndName;
import com.amazon.edu.dialog.widgets.GridProfileSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ChooseProfileFragment extends BaseFragment implements OnItemClickCallback {

    /**
     * Holds the profile IDs in the same order as the avatar entries given to the adapter. It is
     * cleared and refilled on every populateProfiles call.
     */
    private final List<String> mProfileIds = new ArrayList<>();
    private View mNoProfilesView;
    private View mNoProfilesViewHeader;
    private View mProfilesView;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private ChooseProfileFragmentListener mListener;
    /**
     * Starts in LOADING, so the progress bar state applies until profiles have been read.
     */
    private ProfileLoadingState mCurrentState = ProfileLoadingState.LOADING;

    public static ChooseProfileFragment newInstance() {
        return new ChooseProfileFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChooseProfileFragmentListener) {
            mListener = (ChooseProfileFragmentListener) activity;
        } else {
            throw new IllegalStateException(activity.getClass().getName()
                    + " must be an instance of ChooseProfileFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The runnable is posted before populateProfiles runs on the same thread. When it fires it
        // applies whatever state is current then, which sends the accessibility focus event again
        // for NO_PROFILES or LOADING.
        Runnable sayIt = new Runnable() {
            @Override
            public void run() {
                toggleViews(mCurrentState);
            }
        };
        mProgressBar.postDelayed(sayIt, TimeUnit.SECONDS.toMillis(1));

        populateProfiles(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_choose, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        GridProfileSpacingItemDecoration itemDecoration = new GridProfileSpacingItemDecoration(getActivity(),
                R.dimen.item_offset);
        mRecyclerView.addItemDecoration(itemDecoration);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.avatar_grid_items));

        // The first item, which is the header, should take up 'avatar_grid_items' spaces
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The item at position 0 spans the whole row (avatar_grid_items columns), and
                // every other item takes one column.
                return position == 0 ? getResources().getInteger(R.integer.avatar_grid_items) : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);

        mNoProfilesView = view.findViewById(R.id.no_profiles_content);
        mProfilesView = view.findViewById(R.id.profiles_content);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mNoProfilesViewHeader = view.findViewById(R.id.logo_no_profiles);
        view.findViewById(R.id.create_first_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogApplication.logAnalytics(AnalyticsTag.CREATE_FIRST_PROFILE);
                mListener.createProfileButtonPressed();
            }
        });
        view.findViewById(R.id.parent_dashboard_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.parentDashboardPressed();
            }
        });

        // A just-completed subscription takes precedence over the just-installed popup. The flag
        // is cleared first so the dialog appears only once, and any fragment already tagged
        // "dialog" is removed so two are not stacked.
        if (getAppStateModel().didUserJustSubscribe()) {
            getAppStateModel().justSubscribedComplete();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            SubscriptionDialogFragment.newInstance(SubscriptionManager.SubscriptionStatus.ACTIVE).show(ft, "dialog");

        } else if (getAppStateModel().isAppJustInstalled()) {
            mListener.showEnableNotificationPopup();
        }
        DialogApplication.logAnalytics(AnalyticsTag.CHOOSE_PROFILE_SCREEN_DISPLAYED);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Any position past the last profile ID is treated as the add tile and reported with a
        // null ID. Only a real profile click switches the screen to LOADING.
        if (position >= mProfileIds.size()) {
            // The last item is the Avatar "new"
            mListener.profileClicked(null);
        } else {
            toggleViews(ProfileLoadingState.LOADING);
            mListener.profileClicked(mProfileIds.get(position));
        }
    }

    private void populateProfiles(final Context context) {
        // A new adapter is created on each call and filled after it is attached, which is why
        // notifyDataSetChanged follows. Example: two profiles give three entries and the PROFILES
        // state. Zero profiles give only the ADD_PROFILE entry, and the NO_PROFILES state hides
        // the grid anyway.
        mRecyclerView.setHasFixedSize(true);

        List<ProfileAvatarUrlAndName> profileAvatarUrlList = new ArrayList<>();
        // Initialize the contents and data for the RecyclerView
        ImagesGridAdapter imagesGridAdapter = new ImagesGridAdapter(context, profileAvatarUrlList,
                this, true, false, getBitmapRepresentativeColorCache(), true);
        mRecyclerView.setAdapter(imagesGridAdapter);

        Set<String> profileIds = getCurrentProfileManager().getAvailableProfileIds();
        mProfileIds.clear();

        for (String profileId : profileIds) {
            mProfileIds.add(profileId);
            String avatarPath = getCurrentProfileManager().getAvatarUrl(profileId);
            String name = getCurrentProfileManager().getProfileName(profileId);
            profileAvatarUrlList.add(new ProfileAvatarUrlAndName(avatarPath, name));
        }
        // Add an "add a new avatar" item to the end of the list
        profileAvatarUrlList.add(ProfileAvatarUrlAndName.ADD_PROFILE);
        imagesGridAdapter.notifyDataSetChanged();
        toggleViews(mProfileIds.size() > 0 ? ProfileLoadingState.PROFILES : ProfileLoadingState.NO_PROFILES);
    }

    /**
     * Recording the state lets the delayed runnable from onResume apply it again. An unrecognised
     * state falls through to LOADING.
     */
    private void toggleViews(ProfileLoadingState state) {
        mCurrentState = state;
        switch (state) {
            case NO_PROFILES:
                mProgressBar.setVisibility(View.GONE);
                mProfilesView.setVisibility(View.GONE);
                mNoProfilesView.setVisibility(View.VISIBLE);
                mNoProfilesViewHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;

            case PROFILES:
                mProgressBar.setVisibility(View.GONE);
                mProfilesView.setVisibility(View.VISIBLE);
                mNoProfilesView.setVisibility(View.GONE);
                break;

            case LOADING:
            default:
                mProgressBar.setVisibility(View.VISIBLE);
                mProfilesView.setVisibility(View.GONE);
                mNoProfilesView.setVisibility(View.GONE);
                mProgressBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;
        }
    }

    private enum ProfileLoadingState {
        LOADING,
        NO_PROFILES,
        PROFILES,
    }

    /**
     * Host callbacks. profileClicked receives null when the add tile is chosen.
     */
    public interface ChooseProfileFragmentListener {
        void profileClicked(String profileId);

        void createProfileButtonPressed();

        void parentDashboardPressed();

        void showEnableNotificationPopup();
    }
}
