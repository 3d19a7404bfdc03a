/*
 * Hosts the child-profile flow: choosing an existing profile, or creating or editing one through a
 * fixed sequence of screens (details, avatar, avatar name, interests, completed). A private state
 * enum decides which fragment is shown. Each fragment reports back through one of the implemented
 * listener interfaces, which stores the answer in the transient fields and advances the state with
 * setState. Back navigation follows each state's previousState link, and boolean intent extras
 * select create, parent-create, edit or choose mode. Picking or finishing a profile makes it
 * current through the user manager and, once its story progress is cached, starts the main
 * activity on a fresh task.
 */
package com.amazon.edu.dialog.profiles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.application.state.LoginListener;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.base.SubscriptionDialogFragment;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.cache.UserStoryProgressCache;
import com.amazon.edu.dialog.main.MainActivity;
import com.amazon.edu.dialog.parent.ParentActivity;
import com.amazon.edu.dialog.profiles.fragments.AvatarNameFragment;
import com.amazon.edu.dialog.profiles.fragments.ChooseProfileFragment;
import com.amazon.edu.dialog.profiles.fragments.CreateProfileFragment;
import com.amazon.edu.dialog.profiles.fragments.ProfileCreatedFragment;
import com.amazon.edu.dialog.profiles.fragments.SelectAvatarFragment;
import com.amazon.edu.dialog.profiles.fragments.SelectInterestFragment;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ProfilesActivity extends BaseActivity implements
        ChooseProfileFragment.ChooseProfileFragmentListener,
        SelectAvatarFragment.SelectAvatarFragmentListener,
        SubscriptionDialogFragment.SubscriptionDialogListener,
        SelectInterestFragment.SelectInterestFragmentListener,
        ProfileCreatedFragment.ProfileCreatedFragmentListener,
        CreateProfileFragment.CreateProfileFragmentListener,
        AvatarNameFragment.AvatarNameFragmentListener,
        BaseProfileFragmentListener {

    private static final String TAG = "ProfilesActivity";
    /**
     * Bundle keys for the flow state and the transient answers, written in onSaveInstanceState and
     * read back in onRestoreInstanceState.
     */
    private static final String STATE_KEY = "STATE";
    private static final String GENDER_KEY = "GENDER";
    private static final String AGE_KEY = "AGE";
    private static final String NAME_KEY = "NAME";
    private static final String AVATAR_URL_KEY = "AVATAR_URL";
    private static final String INTERESTS_KEY = "INTERESTS";

    /**
     * Boolean intent extras selecting the mode; isEdit, isCreate and isParentCreate read them with
     * a false default, and CHOOSE_PROFILE is only counted when deciding whether to pick a profile
     * automatically.
     */
    public static final String EDIT_PROFILE = "EDIT_PROFILE";
    public static final String CREATE_PROFILE = "CREATE_PROFILE";
    public static final String CREATE_PROFILE_PARENT = "CREATE_PROFILE_PARENT";
    public static final String CHOOSE_PROFILE = "CHOOSE_PROFILE";

    /**
     * Null until onCreate picks a state; it stays null while a followed story's only profile is
     * being loaded.
     */
    private ProfileState mCurrentState;

    /**
     * Answers gathered across the create and edit screens; only edit mode copies them onto the
     * current profile (in interestsSelected), while create mode passes them to the completed
     * screen.
     */
    private String mProfileGender = "";
    private String mProfileAge = "";
    private String mProfileName = "";
    private String mProfileAvatarUrl = "";
    /**
     * Null until interests are chosen; onSaveInstanceState saves a null set as an empty list.
     */
    private Set<String> mProfileInterests;

    /**
     * The create flow as a back stack: each constant names the state that back leads to. CHOOSE
     * and COMPLETED have no predecessor, so onBackPressed handles both itself before popState
     * would follow the link.
     */
    private enum ProfileState {
        CHOOSE(null),
        START_CREATE_PROFILE(CHOOSE),
        SELECT_AVATAR(START_CREATE_PROFILE),
        AVATAR_NAME(SELECT_AVATAR),
        SELECT_INTEREST(AVATAR_NAME),
        COMPLETED(null);

        private final ProfileState previousState;

        ProfileState(ProfileState prevState) {
            previousState = prevState;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the state comes back through onRestoreInstanceState instead, so nothing is
        // reset or shown again here.
        if (savedInstanceState == null) {
            resetTransientProfileData();

            // Create mode starts a blank profile with a new id; edit mode keeps the current
            // profile so its fields can be changed.
            if (isCreate()) {
                resetProfile();
                setState(ProfileState.START_CREATE_PROFILE);
            } else if (isEdit()) {
                setState(ProfileState.START_CREATE_PROFILE);
            } else {
                resetProfile();

                Bundle extras = getIntent().getExtras();

                // Count the extras that are not part of a followed story intent. With a single
                // profile and a story intent present, that profile is chosen directly.
                int numAllowedKeys = 0;
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        if (key.equals(ProfilesActivity.EDIT_PROFILE) || key.equals(ProfilesActivity.CHOOSE_PROFILE)) {
                            ++numAllowedKeys;
                        }
                    }
                }

                // Example: extras holding CHOOSE_PROFILE and INTENT_STORY_ID give numAllowedKeys 1
                // and size 2. With exactly one available profile, that profile is chosen without
                // showing the chooser; with two profiles the chooser is shown.
                if (getCurrentProfileManager().getAvailableProfileIds().size() == 1 &&
                        extras != null && extras.size() > numAllowedKeys &&
                        (extras.containsKey(INTENT_STORY_ID))) {

                    Log.i(TAG, "Following intent (size: " + extras.size() + ").  Choosing profile...");
                    // Only one id exists at this point, so the first element is that profile.
                    final String profileId = getCurrentProfileManager().getAvailableProfileIds().iterator().next();
                    profileClicked(profileId);

                } else {
                    //  Normal...
                    setState(ProfileState.CHOOSE);
                }
            }
        }
    }

    /**
     * Every resume ends the app-start timer and tags it with the profile screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Calculate startup time.
        DialogApplication.stopAndReportAnalyticsTimer(AnalyticsTag.APP_STARTED,
                new AnalyticsAttribute("screen", "profile_screen"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state is skipped while it is still null, so onRestoreInstanceState then reads the
        // Bundle default of 0, which is the ordinal of CHOOSE.
        if (mCurrentState != null) {
            outState.putInt(STATE_KEY, mCurrentState.ordinal());
        }

        outState.putString(GENDER_KEY, mProfileGender);
        outState.putString(AGE_KEY, mProfileAge);
        outState.putString(NAME_KEY, mProfileName);
        outState.putString(AVATAR_URL_KEY, mProfileAvatarUrl);
        // A Bundle cannot hold a Set directly, so the interests are copied into an ArrayList, and
        // a null set becomes an empty list.
        outState.putStringArrayList(INTERESTS_KEY,
                mProfileInterests == null ? new ArrayList<String>() : new ArrayList<>(mProfileInterests));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Depends on the enum's declaration order matching the saved ordinal; reordering the
        // constants changes which screen a restored activity believes it is on.
        mCurrentState = ProfileState.values()[savedInstanceState.getInt(STATE_KEY)];
        mProfileGender = savedInstanceState.getString(GENDER_KEY);
        mProfileAge = savedInstanceState.getString(AGE_KEY);
        mProfileName = savedInstanceState.getString(NAME_KEY);
        mProfileAvatarUrl = savedInstanceState.getString(AVATAR_URL_KEY);

        // Interests always come back as a set, possibly empty, even if none had been chosen before
        // saving.
        mProfileInterests = new HashSet<>();
        mProfileInterests.addAll(savedInstanceState.getStringArrayList(INTERESTS_KEY));
    }

    @Override
    public void onBackPressed() {
        // no state yet while a followed story's only profile loads: back leaves as from the choose screen
        switch (mCurrentState == null ? ProfileState.CHOOSE : mCurrentState) {
            // Parent-create mode returns RESULT_OK to its caller once the profile is created;
            // otherwise back shows the chooser.
            case COMPLETED: // back from profile created
                if (isParentCreate()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    setState(ProfileState.CHOOSE);
                }
                return;
            case CHOOSE: // back from choose screen - finish activity
                setResult(RESULT_CANCELED);
                finish();
                return;
            // In edit or create mode this is the first screen, so back cancels the activity. In
            // choose mode the case falls through to popState and returns to CHOOSE.
            case START_CREATE_PROFILE:
                if (isEdit() || isCreate()) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            default:
                break;
        }

        // Every remaining state steps back one link; for example, AVATAR_NAME goes to
        // SELECT_AVATAR.
        popState();
    }

    private void popState() {
        // Hidden first so a keyboard opened for the name field does not stay over the previous
        // screen.
        hideKeyboard();
        setState(mCurrentState.previousState);
    }

    private void launchMainActivity() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole task with the main activity, so
        // back from it does not return to the profile screens.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_ACTIVITY_CLEAR_TOP |
                              Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // If an intent brought us here, forward its extras to MainActivity.
        if (getIntent().getExtras() != null) {
            // Forwarding lets a followed story id reach the main activity after the profile has
            // been picked.
            mainActivity.putExtras(getIntent().getExtras());
        }

        startActivity(mainActivity);
    }

    private void resetTransientProfileData() {
        mProfileAge = "";
        mProfileAvatarUrl = "";
        mProfileGender = "";
        mProfileInterests = null;
        mProfileName = "";
    }

    /**
     * Reuses the current profile object: its fields are cleared, it gets a random UUID as its id,
     * and it is tied to the current user's id.
     */
    private void resetProfile() {
        getCurrentProfile().clear();
        String profileId = UUID.randomUUID().toString();
        getCurrentProfile().setId(profileId);
        getCurrentProfile().setUserId(getCurrentUser().getId());
    }

    /**
     * Records the state and builds a fresh fragment for it from the current answers, so a screen
     * reached again, for example via back, is created anew rather than reused.
     */
    private void setState(ProfileState newState) {
        mCurrentState = newState;
        Fragment newFragment;
        switch (mCurrentState) {
            case COMPLETED:
                newFragment = ProfileCreatedFragment.newInstance(isEdit(),
                        mProfileAge, mProfileGender, mProfileAvatarUrl, mProfileName, mProfileInterests);
                break;
            case CHOOSE:
                newFragment = ChooseProfileFragment.newInstance();
                break;
            case START_CREATE_PROFILE:
                newFragment = CreateProfileFragment.newInstance(isEdit());
                break;
            case SELECT_AVATAR:
                newFragment = new SelectAvatarFragment();
                break;
            case AVATAR_NAME:
                // The second argument is true when creating and false when editing.
                newFragment = AvatarNameFragment.newInstance(mProfileAvatarUrl, !isEdit());
                break;
            case SELECT_INTEREST:
                newFragment = SelectInterestFragment.newInstance(isEdit(),
                        mProfileAge, mProfileGender, mProfileAvatarUrl, mProfileName);
                break;
            default:
                throw new IllegalStateException("Illegal profile state");
        }
        setFragment(newFragment);
    }

    @Override
    public void back() {
        popState();
    }

    @Override
    public void cancel() {
        // Callers that started the activity for a single task (parent create or edit) get
        // RESULT_CANCELED; in the normal flow, cancelling returns to the chooser.
        if (isParentCreate() || isEdit()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setState(ProfileState.CHOOSE);
        }
    }

    @Override
    public void createProfileButtonPressed() {
        createProfileAfterFirst();
    }

    @Override
    public boolean loginSuccess(LoginListener.LoginRequestCode requestCode, Bundle bundle) {
        // A successful credential check resumes the action that asked for it: the parent
        // dashboard, or profile creation requested from createProfileAfterFirst.
        if (requestCode == LoginListener.LoginRequestCode.PARENT_DASHBOARD) {
            Intent intent = new Intent(this, ParentActivity.class);
            startActivity(intent);
            return true;
        } else if (requestCode == LoginListener.LoginRequestCode.PROFILES_CREATE) {
            createProfileAuthenticated();
            return true;
        }

        return super.loginSuccess(requestCode, bundle);
    }

    @Override
    public boolean loginFailure(LoginListener.LoginRequestCode requestCode, Bundle bundle, String errMessage) {
        // Dashboard login failures are reported here and consumed; other request codes go to the
        // base class.
        if (requestCode == LoginListener.LoginRequestCode.PARENT_DASHBOARD) {
            if (errMessage != null) {
                showErrorToast(errMessage);
            }
            return true;
        }

        return super.loginFailure(requestCode, bundle, errMessage);
    }

    @Override
    public void profileClicked(String newProfileId) {
        // A null id comes from the chooser's create entry and starts creation instead of
        // selection.
        if (newProfileId == null) {
            createProfileAfterFirst();
        } else {
            // Calculate startup time.
            DialogApplication.startAnalyticsTimer(AnalyticsTag.PROFILE_SELECTED,
                    new AnalyticsAttribute("id", newProfileId));

            // The main activity is launched only after the profile's story progress has been
            // cached; both failure paths return to the chooser.
            getUserManager().setCurrentProfile(newProfileId, new UserStoryProgressCache.StoryProgressCallback() {
                @Override
                public void onProgressCached() {
                    launchMainActivity();
                }

                @Override
                public void onError() {
                    Log.e(TAG, "Error setting current profile");
                    showErrorToast("Error setting profile, try again");
                    setState(ProfileState.CHOOSE);
                }

                @Override
                public void onNetworkError() {
                    Log.e(TAG, "Network error setting current profile");
                    showErrorToast(R.string.no_internet_connection);
                    setState(ProfileState.CHOOSE);
                }
            });
        }
    }

    @Override
    public void avatarSelected(String avatarUrl) {
        mProfileAvatarUrl = avatarUrl;
        setState(ProfileState.AVATAR_NAME);
    }

    @Override
    public void genderSelected(ProfilesCache.Gender gender) {
        // Stores the gender's API key string rather than the enum, so it can go into the
        // saved-state Bundle as a string.
        mProfileGender = gender.getApiKey();
    }

    @Override
    public void ageSelected(String age) {
        mProfileAge = age;
    }

    @Override
    public void interestsSelected(Set<String> interests) {
        mProfileInterests = interests;

        // In edit mode the interests step is the last one. All answers are copied onto the current
        // profile and saved, and the activity finishes with RESULT_OK on success.
        if (isEdit()) {
            getCurrentProfile().setInterests(mProfileInterests);
            getCurrentProfile().setGender(mProfileGender);
            getCurrentProfile().setProfileAge(mProfileAge);
            getCurrentProfile().setProfileName(mProfileName);
            getCurrentProfile().setAvatarUrl(mProfileAvatarUrl);

            // Clear the story cache, based on previous child profile, and return
            getStoryCacheManager().clearStoryCache();

            ProfilesCache.ProfileSavedCallback profileCallback = new ProfilesCache.ProfileSavedCallback() {
                @Override
                public void profileSaved() {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError() {
                    profileSaveFailed();
                }

                @Override
                public void onNetworkError() {
                    profileSaveNetworkError();
                }
            };
            getCurrentProfileManager().saveProfile(profileCallback);
        } else {
            mProfileInterests = interests;
            // Create mode shows the completed screen with the answers; the profile itself is not
            // written here.
            setState(ProfileState.COMPLETED);
        }
    }

    @Override
    public void avatarNameEntered(String name) {
        mProfileName = name;
        setState(ProfileState.SELECT_INTEREST);
    }

    @Override
    public void invalidAvatarName(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void createProfileNextAction() {
        setState(ProfileState.SELECT_AVATAR);
    }

    @Override
    public void useNewProfile() {
        // Uses the id assigned in resetProfile. Unlike profileClicked, failures here leave the
        // completed screen showing.
        getUserManager().setCurrentProfile(getCurrentProfile().getId(), new UserStoryProgressCache.StoryProgressCallback() {
            @Override
            public void onProgressCached() {
                launchMainActivity();
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error using newly created profile");
            }

            @Override
            public void onNetworkError() {
                Log.e(TAG, "Network error using newly created profile");
                showErrorToast(R.string.no_internet_connection);
            }
        });
    }

    @Override
    public void createAnotherProfile() {
        final int numProfiles = getCurrentProfileManager().getAvailableProfileIds().size();
        // Credentials were already confirmed for the earlier creation, so only the profile limit
        // is checked before starting again.
        if (confirmUnderProfileLimitAndShowAlert(numProfiles)) {
            createProfileAuthenticated();
        }
    }

    /**
     * Make sure the user is authenticated before creating sub-profile (except the first time) unless in debug
     * mode, for parent dashboard.
     */
    public void createProfileAfterFirst() {
        final int numProfiles = getCurrentProfileManager().getAvailableProfileIds().size();
        if (confirmUnderProfileLimitAndShowAlert(numProfiles)) {
            // Example: with 0 profiles, creation starts at once. With 2 profiles, the user must
            // re-enter credentials first, and loginSuccess with PROFILES_CREATE continues the
            // creation.
            if (numProfiles == 0 || DialogApplication.isDebug()) {
                createProfileAuthenticated();
            } else {
                getUserManager().confirmCredentials(this, LoginListener.LoginRequestCode.PROFILES_CREATE, null);
            }
        }
    }

    private boolean confirmUnderProfileLimitAndShowAlert(int numProfiles) {
        // The limit is 30 profiles: at 29 creation proceeds, while at 30 or more an alert is shown
        // and false stops the caller.
        if (numProfiles >= 30) {
            AlertDialog aDlg = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Dialog_Alert)
                    .setTitle("Reader Limit")
                    .setMessage("You have reached the maximum for reader profiles." +
                            " Try deleting or editing an existing profile.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).create();
            aDlg.show();
            return false;
        }
        return true;
    }

    private void createProfileAuthenticated() {
        // Clears earlier answers and starts a blank profile before the first create screen, so
        // nothing carries over from an earlier attempt.
        resetTransientProfileData();
        resetProfile();
        setState(ProfileState.START_CREATE_PROFILE);
    }

    @Override
    public void profileSaveFailed() {
        if (isEdit()) {
            // keep the edited profile: the user can finish again
            showErrorToast("Error saving profile, try again");
        } else {
            // When creating, a failed save restarts creation through the usual limit and
            // credential checks.
            createProfileAfterFirst();
        }
    }

    @Override
    public void profileSaveNetworkError() {
        showErrorToast(R.string.no_internet_connection);
        // Network failures always return to the chooser, in edit mode too.
        setState(ProfileState.CHOOSE);
    }

    @Override
    public void onSubscriptionDialogDismiss() {
        showEnableNotificationPopup();
    }

    @Override
    public void showEnableNotificationPopup() {
        // Marks installation complete before the dialog appears, so it is recorded whichever
        // button is chosen.
        getAppStateModel().appInstalledComplete();
        TextView customTitle = new TextView(this);
        customTitle.setText("Rapids would like to send you notifications");
        customTitle.setTypeface(null, Typeface.BOLD);
        customTitle.setTextSize(22);
        customTitle.setPadding(40, 10, 40, 10);
        customTitle.setTextColor(getResources().getColor(R.color.white));
        new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Dialog_Alert)
                .setCustomTitle(customTitle)
                .setMessage("Notifications may include alerts, sounds, and icon badges." +
                        "  This can be changed in the Settings.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setNotificationsAllowed(true);
                    }
                })
                .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setNotificationsAllowed(false);
                    }
                })
                .show();
    }


    /**
     * Show the parent dashboard summary, if the user is logged in and has a parent profile tied
     * to them (checking this is a responsibility of the calling class).
     */
    @Override
    public void parentDashboardPressed() {
        // The dashboard opens from loginSuccess once the credentials are confirmed.
        getUserManager().confirmCredentials(this, LoginListener.LoginRequestCode.PARENT_DASHBOARD, null);
    }

    private void setNotificationsAllowed(boolean areAllowed) {
        // The same user setting the parent settings switch edits, keyed by the current user's
        // directed id.
        getCurrentUserSettings().setAreNotificationsEnabled(areAllowed, getCurrentUser().getDirectedId());
    }

    private boolean isEdit() {
        return getIntent().getBooleanExtra(EDIT_PROFILE, false);
    }

    private boolean isCreate() {
        // Parent create counts as create, so every create branch also covers it; isParentCreate is
        // checked separately where the result goes back to the caller.
        return getIntent().getBooleanExtra(CREATE_PROFILE, false) || isParentCreate();
    }

    private boolean isParentCreate() {
        return getIntent().getBooleanExtra(CREATE_PROFILE_PARENT, false);
    }

}
