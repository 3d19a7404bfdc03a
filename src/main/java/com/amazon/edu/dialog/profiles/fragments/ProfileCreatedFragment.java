/*
 * Saves the profile assembled by earlier steps, shows progress meanwhile, then switches to a done
 * view with the avatar and name. The age, gender, avatar URL, name and interests arrive as
 * arguments. An existing profile is saved, and a new one is created with a random UUID id and the
 * current user's id. The save starts at most once per fragment instance: setRetainInstance keeps
 * the instance across rotation, and mSaveStarted stops onViewCreated from starting again.
 * profileSaved, kept in instance state, decides whether a new view shows progress or the done
 * view. Results and button taps go to the activity through ProfileCreatedFragmentListener.
 */
package com.amazon.edu.dialog.profiles.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;
import com.amazon.edu.dialog.widgets.TextView;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Profile created progress and done view.
 */
public class ProfileCreatedFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ProfileCreatedFragment";
    private static final String PROFILE_SAVED_KEY = "PROFILE_SAVED";

    /**
     * Set to true only by the save callback. It is written to instance state so a recreated view
     * opens on the done view.
     */
    private boolean profileSaved;
    /**
     * Not written to the bundle. It lives on the retained instance, so a rotation during a save
     * finds it already true.
     */
    private boolean mSaveStarted;
    private TextView mProfileName;
    private ImageView mProfileImage;
    private String mInputAge;
    private String mInputGender;
    private String mInputAvatarUrl;
    private String mInputName;
    private Set<String> mInputInterests;

    private ViewSwitcher mViewSwitcher;
    private LinearLayout mProgressLayout;
    private ProfileCreatedFragmentListener mListener;

    private static final String PROFILE_EXISTS = "PROFILE_EXISTS";
    private static final String PROFILE_AGE = "PROFILE_AGE";
    private static final String PROFILE_GENDER = "PROFILE_GENDER";
    private static final String PROFILE_AVATAR = "PROFILE_AVATAR";
    private static final String PROFILE_NAME = "PROFILE_NAME";
    private static final String PROFILE_INTERESTS = "PROFILE_INTERESTS";

    private boolean mProfileExists;

    /**
     * The interest set is copied into an ArrayList, which the Bundle stores as a Serializable.
     * onCreate turns it back into a set.
     */
    public static ProfileCreatedFragment newInstance(boolean profileExists, String profileAge, String profileGender,
                                                     String profileAvatarUrl, String profileName, Set<String> profileInterests) {
        ProfileCreatedFragment fragment = new ProfileCreatedFragment();
        Bundle args = new Bundle();
        args.putBoolean(PROFILE_EXISTS, profileExists);
        args.putString(PROFILE_AGE, profileAge);
        args.putString(PROFILE_GENDER, profileGender);
        args.putString(PROFILE_AVATAR, profileAvatarUrl);
        args.putString(PROFILE_NAME, profileName);
        args.putSerializable(PROFILE_INTERESTS, Lists.newArrayList(profileInterests));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof ProfileCreatedFragmentListener) {
            mListener = (ProfileCreatedFragmentListener) context;
        } else {
            throw new IllegalStateException(context.getClass().getName() + " must be an instance of "
                    + ProfileCreatedFragmentListener.class.getSimpleName());
        }
    }

    /**
     * useNewProfile and createAnotherProfile follow the two done-view buttons. profileSaveFailed
     * and profileSaveNetworkError come from the save callback.
     */
    public interface ProfileCreatedFragmentListener {
        void useNewProfile();
        void createAnotherProfile();
        void profileSaveFailed();
        void profileSaveNetworkError();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PROFILE_SAVED_KEY, this.profileSaved);
    }

    @Override
    public void onCreate(@Nullable Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        mProfileExists = getArguments().getBoolean(PROFILE_EXISTS);
        mInputAge = getArguments().getString(PROFILE_AGE);
        mInputGender = getArguments().getString(PROFILE_GENDER);
        mInputAvatarUrl = getArguments().getString(PROFILE_AVATAR);
        mInputName = getArguments().getString(PROFILE_NAME);
        mInputInterests = new HashSet<>();
        // The cast to List matches the ArrayList written by newInstance. Copying into a HashSet
        // drops any duplicate interests.
        mInputInterests.addAll((List<String>)getArguments().getSerializable(PROFILE_INTERESTS));
        // kept across a rotation, so that a save in progress reports to the new screen instead of starting again
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater pInflater, @Nullable ViewGroup pContainer, @Nullable Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_profile_created, pContainer, false);
    }

    @Override
    public void onViewCreated(View pView, @Nullable Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        // Without saved state the flag starts false. On a retained instance whose save is still
        // running, mSaveStarted then keeps a second save from starting.
        if (pSavedInstanceState == null) {
            this.profileSaved = false;
        } else {
            this.profileSaved = pSavedInstanceState.getBoolean(PROFILE_SAVED_KEY);
        }
        mProfileImage = (ImageView) pView.findViewById(R.id.profileImage);
        mProfileName = (TextView) pView.findViewById(R.id.profileName);
        mViewSwitcher = (ViewSwitcher) pView.findViewById(R.id.view_switcher);
        mProgressLayout = (LinearLayout) pView.findViewById(R.id.profile_saving_progress);

        TextView doneButton = (TextView) pView.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        TextView createAnotherButton = (TextView) pView.findViewById(R.id.btn_create_profile);
        createAnotherButton.setOnClickListener(this);

        // There are three outcomes. A new instance starts the save. A retained instance with a
        // save in flight only shows progress and waits for the callback. An already saved profile
        // goes straight to the done view.
        if (!this.profileSaved) {
            this.mProgressLayout.setVisibility(View.VISIBLE);
            if (!mSaveStarted) {
                mSaveStarted = true;
                saveOrCreate();
            }
        } else {
            progressDone();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void saveOrCreate() {
        // The manager's current profile is cleared before the inputs are copied in, so values from
        // a previously loaded profile are not carried over.
        PersistentProfileModel currentProfile = getCurrentProfileManager().getCurrentProfile();
        currentProfile.clear();

        if (!mProfileExists) {
            String profileId = UUID.randomUUID().toString();
            getCurrentProfile().setId(profileId);
            getCurrentProfile().setUserId(getCurrentUser().getId());
        }

        // Add new/edited data to the persistent storage.
        currentProfile.setProfileAge(mInputAge);
        currentProfile.setGender(mInputGender);
        currentProfile.setAvatarUrl(mInputAvatarUrl);
        currentProfile.setProfileName(mInputName);
        currentProfile.setInterests(mInputInterests);

        // profileSaved is set before the activity check. A save that finishes while no activity is
        // attached still leads the next onViewCreated to the done view. The views and listener are
        // touched only when verifyActivity passes.
        final ProfilesCache.ProfileSavedCallback callback = new ProfilesCache.ProfileSavedCallback() {
            @Override
            public void profileSaved() {
                profileSaved = true;
                if (verifyActivity()) {
                    mProgressLayout.setVisibility(View.GONE);
                    progressDone();
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error saving profile");
                if (verifyActivity()) {
                    mListener.profileSaveFailed();
                }
            }

            @Override
            public void onNetworkError() {
                // The toast is shown before the activity check, and the listener is called only if
                // that check passes.
                showErrorToast(R.string.no_internet_connection);
                Log.e(TAG, "Network error saving profile");
                if (verifyActivity()) {
                    mListener.profileSaveNetworkError();
                }
            }
        };
        // mProfileExists chooses between updating the stored profile and creating a new one. The
        // same callback handles both.
        if (mProfileExists) {
            getCurrentProfileManager().saveProfile(callback);
        } else {
            getCurrentProfileManager().createProfile(callback);
        }
        // Logged as soon as the request is sent, for both create and edit, not when it completes.
        DialogApplication.logAnalytics(AnalyticsTag.PROFILE_EDITED);
    }

    private void progressDone() {
        // Moves the switcher from its progress child to its done child. The name and avatar are
        // read back from the current profile rather than from the input fields.
        mViewSwitcher.showNext();
        final String avatarURL = getCurrentProfile().getAvatarUrl();
        final String name = getCurrentProfile().getProfileName();
        BitmapCache.loadBitmapIntoImageView(this, avatarURL, mProfileImage);
        final Map<String, AMZNSettingsResponse.AMZNAvatarData> avatarData = getCachedServerSettings().getAvatarData();

        mProfileImage.setFocusable(true);
        // The spoken description is set only when cached settings hold data for this avatar URL.
        // It combines the name, "Girl" only for FEMALE and "Boy" otherwise, the age, and the
        // avatar's name and description.
        if (avatarData.containsKey(avatarURL)) {
            mProfileImage.setContentDescription(getString(R.string.profile_created_description, name,
                    ProfilesCache.Gender.keyToGender(mInputGender) == ProfilesCache.Gender.FEMALE ? "Girl" : "Boy",
                    mInputAge, avatarData.get(avatarURL).name, avatarData.get(avatarURL).description));
        }
        mProfileName.setText(name);
    }

    @Override
    public void onClick(View view) {
        // Taps are routed by view id. Views other than the two buttons are ignored.
        int viewId = view.getId();
        if (viewId == R.id.btn_done) {
            DialogApplication.logAnalytics(AnalyticsTag.START_READING_PROFILE_BUTTON_TAPPED);
            mListener.useNewProfile();
        } else if (viewId == R.id.btn_create_profile) {
            DialogApplication.logAnalytics(AnalyticsTag.CREATE_ANOTHER_PROFILE_BUTTON_TAPPED);
            mListener.createAnotherProfile();
        }
    }
}
