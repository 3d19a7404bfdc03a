/*
 * Hosts the parent dashboard area as a small state machine. Each ParentActivityState maps to one
 * fragment and toolbar setup in setState, and back navigation follows each state's previous link.
 * On a fresh start a loading screen is shown while dashboards for all available profiles are
 * fetched, then the carousel replaces it; a failed load closes the activity. Listener callbacks
 * from the carousel, settings and terms fragments either change state or start other activities
 * for profiles, story reading or the skill page. The state, toolbar title, settings button
 * visibility and carousel position are written to the instance bundle and restored after
 * recreation.
 */
package com.amazon.edu.dialog.parent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.cache.UserStoryProgressCache;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.databases.managers.ParentDashboardManager;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.login.fragments.LoadingFragment;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardResponse;
import com.amazon.edu.dialog.parent.fragments.CarouselItemFragment;
import com.amazon.edu.dialog.parent.fragments.CreateProfileCarouselItemFragment;
import com.amazon.edu.dialog.parent.fragments.ParentDashboardCarouselFragment;
import com.amazon.edu.dialog.parent.fragments.ParentSettingsFragment;
import com.amazon.edu.dialog.parent.fragments.StorytimeCarouselItemFragment;
import com.amazon.edu.dialog.profiles.ProfilesActivity;
import com.amazon.edu.dialog.settings.ClearCacheAlertDialogFragment;
import com.amazon.edu.dialog.settings.TermsChooserFragment;
import com.amazon.edu.dialog.settings.TermsFragment;
import com.amazon.edu.dialog.story.StoryDetailActivity;
import com.amazon.edu.dialog.widgets.TextView;
import com.amazon.identity.auth.device.api.Callback;

import java.util.List;
import java.util.Map;

/**
 * Main Parent Activity
 */

public class ParentActivity extends BaseActivity implements
        CarouselItemFragment.ParentDashboardCarouselListener,
        ParentSettingsFragment.ParentSettingsFragmentListener,
        TermsChooserFragment.TermsChooserFragmentListener,
        CreateProfileCarouselItemFragment.CreateProfileCarouselItemFragmentListener,
        StorytimeCarouselItemFragment.StorytimeCarouselItemFragmentListener,
        ParentDashboardCarouselFragment.ParentDashboardCarouselListener {

    private static final String TAG = "ParentActivity";

    /**
     * Request codes for startActivityForResult. onActivityResult reacts only to the two profile
     * codes, so the story detail result is ignored.
     */
    private static final int PROFILE_EDIT_REQUEST_CODE = 123;
    private static final int PROFILE_CREATE_REQUEST_CODE = 456;
    private static final int STORY_DETAIL_ACTIVITY_PARENT_CODE = 789;

    // State keys
    private static final String STATE_KEY = "STATE";
    private static final String TITLE_KEY = "TITLE";
    private static final String SETTINGS_VISIBLE_KEY = "SETTINGS_VISIBLE";
    private static final String POSITION_KEY = "POSITION";

    /**
     * Argument keys for the dashboard carousel fragment: the index to start at, and whether the
     * user just came back from a profile screen.
     */
    public static final String DASHBOARD_FROM_PROFILE_KEY = "DASHBOARD_FROM_PROFILE";
    public static final String DASHBOARD_INDEX_KEY = "DASHBOARD_INDEX";

    private static final String ALEXA_SKILL_PAGE_URL = "https://www.amazon.com/Amazon-Education-Consumer-Team-Storytime/dp/B073X5FYVF";

    /**
     * Each constant names its back target, and null means back leaves the activity. For example,
     * from TERMS_DETAILS back goes to TERMS, then SETTINGS, then DASHBOARD, and then the activity
     * closes. The saved state is the ordinal, so the order of the constants decides which screen
     * is restored.
     */
    private enum ParentActivityState {

        LOADING(null),
        DASHBOARD(null),
        SETTINGS(DASHBOARD),
        FAQ(SETTINGS),
        TERMS(SETTINGS),
        TERMS_DETAILS(TERMS);

        ParentActivityState previous;
        ParentActivityState(ParentActivityState prev) {
            this.previous = prev;
        }
    }

    private TextView mTitleTextView;
    private View mSettingsButton;

    /**
     * Current screen. It is set by setState or restored from the bundle, and it is read by
     * onSaveInstanceState and onBackPressed.
     */
    private ParentActivityState mState;

    /**
     * Set by selectTerms just before switching to TERMS_DETAILS, where setState reads them to
     * build TermsFragment; they are not saved in the instance bundle.
     */
    private String mCurrentTermsTitle;
    private String mCurrentTermsId;

    /**
     * Raised in onActivityResult when a profile screen returns, and cleared in onResumeFragments
     * after the dashboard has been rebuilt with it.
     */
    private boolean mReturnedFromProfileActivity = false;
    /**
     * Last carousel index reported through updatePosition, passed to each new dashboard fragment
     * so it reopens at the same item.
     */
    private int mCurrentPosition = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        contentViewId = R.layout.activity_fragment_holder_parent_dashboard;
        super.onCreate(savedInstanceState);
        hideBezier();

        setToolbarContent(R.layout.toolbar_dashboard);
        findViewById(R.id.toolbarWrapper).setBackgroundColor(getResources().getColor(R.color.white));
        // The toolbar starts hidden; setToolbarTitle shows it when a titled state is entered.
        hideToolbar();

        mTitleTextView = (TextView) findViewById(R.id.toolbar_dashboard_title);
        findViewById(R.id.toolbar_dashboard_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the close button follows the same state chain
                // and does nothing while loading.
                ParentActivity.this.onBackPressed();
            }
        });
        mSettingsButton = findViewById(R.id.toolbar_dashboard_settings);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParentActivity.this.setState(ParentActivityState.SETTINGS);
            }
        });

        // Only a fresh start loads here. After recreation, onRestoreInstanceState restores the
        // screen and reloads only if the saved state was LOADING.
        if (savedInstanceState == null) {
            setState(ParentActivityState.LOADING);

            getParentDashboardManager().reloadDashboards(
                getCurrentProfileManager().getAvailableProfileIds(), new ParentDashboardCallback());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore internal state
        mState = ParentActivityState.values()[savedInstanceState.getInt(STATE_KEY)];
        mTitleTextView.setText(savedInstanceState.getString(TITLE_KEY));
        mSettingsButton.setVisibility(savedInstanceState.getBoolean(SETTINGS_VISIBLE_KEY) ? View.VISIBLE : View.GONE);
        // Restored so the next dashboard fragment gets the carousel item that was showing before
        // recreation.
        mCurrentPosition = savedInstanceState.getInt(POSITION_KEY);

        // A load that was running when the activity was recreated is started again, with a new
        // callback bound to this instance.
        if (mState == ParentActivityState.LOADING) {
            getParentDashboardManager().reloadDashboards(
                getCurrentProfileManager().getAvailableProfileIds(), new ParentDashboardCallback());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saved as an ordinal, which onRestoreInstanceState uses as an index into values().
        outState.putInt(STATE_KEY, mState.ordinal());
        outState.putString(TITLE_KEY, mTitleTextView.getText().toString());
        outState.putBoolean(SETTINGS_VISIBLE_KEY, mSettingsButton.getVisibility() == View.VISIBLE);
        outState.putInt(POSITION_KEY, mCurrentPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so even a cancelled profile edit or creation triggers a
        // dashboard rebuild.
        if (requestCode == PROFILE_EDIT_REQUEST_CODE || requestCode == PROFILE_CREATE_REQUEST_CODE) {
            mReturnedFromProfileActivity = true;
        }
    }

    /**
     * Runs after onActivityResult, when fragment transactions are allowed again, so the rebuild
     * requested by a profile screen happens here.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mReturnedFromProfileActivity) {
            // TODO: there has to be a better way to refresh the dashboard
            getCurrentProfile().clear();
            setState(ParentActivityState.DASHBOARD);
        }

        // Cleared only after setState, so the new dashboard fragment still receives
        // DASHBOARD_FROM_PROFILE as true.
        mReturnedFromProfileActivity = false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading. From TERMS it moves to SETTINGS with the reverse slide;
        // from DASHBOARD, whose previous is null, the default back handling runs.
        if (mState != ParentActivityState.LOADING) {
            ParentActivityState newState = mState.previous;
            if (newState == null) {
                super.onBackPressed();
            } else {
                setState(newState, false);
            }
        }
    }

    @Override
    public void updatePosition(int position) {
        mCurrentPosition = position;
    }

    @Override
    public void readStory(final String storyId) {
        // Switches to the profile named "Demo" and waits until its story progress is cached. It
        // then loads the story and only after that opens the detail screen. A failure at either
        // step only shows a toast.
        getUserManager().setCurrentProfile("Demo", new UserStoryProgressCache.StoryProgressCallback() {
            @Override
            public void onProgressCached() {
                getStoryCacheManager().getStoryAsync(
                        storyId,
                        new StoryCacheManager.StoriesLoadedCallback() {
                            @Override
                            public void onStoriesLoaded(List<String> stories) {
                                startReading(storyId);
                            }

                            @Override
                            public void onError() {
                                showErrorToast("Error loading story");
                            }

                            @Override
                            public void onNetworkError() {
                                showErrorToast(R.string.no_internet_connection);
                            }
                        });
            }

            @Override
            public void onError() {
                showErrorToast("Error setting PARENT profile");
            }

            @Override
            public void onNetworkError() {
                showErrorToast(R.string.no_internet_connection);
            }
        });
    }

    @Override
    public void editProfile(String profileId) {
        // The profile has to be made current before ProfilesActivity opens in edit mode; if that
        // fails, nothing visible happens.
        getCurrentProfileManager().setCurrentProfile(profileId, new CurrentProfileManager.ProfileSetCallback() {
            @Override
            public void onProfileSet() {
                Intent intent = new Intent(ParentActivity.this, ProfilesActivity.class);
                intent.putExtra("EDIT_PROFILE", true);
                startActivityForResult(intent, PROFILE_EDIT_REQUEST_CODE);
            }

            @Override
            public void onError() { }

            @Override
            public void onNetworkError() { }
        });
    }

    @Override
    public void sendFeedback() {
        // TODO: implement
        Log.d("debugTag", "TODO: Send feedback");
    }

    @Override
    public void onProfileDelete(String profileId) {
        // deleteProfile takes no id, so the chosen profile is made current first and the delete is
        // issued only after that succeeds. On success the dashboard is rebuilt; both failure paths
        // do nothing.
        getCurrentProfileManager().setCurrentProfile(profileId, new CurrentProfileManager.ProfileSetCallback() {
            @Override
            public void onProfileSet() {
                getCurrentProfileManager().deleteProfile(new ProfilesCache.ProfileDeletedCallback() {
                    @Override
                    public void profileDeleted() {
                        ParentActivity.this.setState(ParentActivityState.DASHBOARD);
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onNetworkError() {

                    }
                });
            }

            @Override
            public void onError() { }

            @Override
            public void onNetworkError() { }
        });
    }

    @Override
    public void showFAQ() {
        setState(ParentActivityState.FAQ);
    }

    @Override
    public void showTerms() {
        setState(ParentActivityState.TERMS);
    }

    @Override
    public void clearCache() {
        (new ClearCacheAlertDialogFragment()).show(getSupportFragmentManager().beginTransaction(), "ClearCacheAlertDialogFragment");
    }

    @Override
    public void signOut() {
        // After a successful logout the launcher activity is shown; on failure the user stays here
        // and sees a toast.
        getUserManager().logout(new Callback() {
            @Override
            public void onSuccess(Bundle bundle) {
                ParentActivity.this.showLauncherActivity();
            }

            @Override
            public void onError(Bundle bundle) {
                Log.e(TAG, "Error logging out");
                showErrorToast(R.string.log_out_error);
            }
        });
    }

    @Override
    public void selectTerms(String termsId, String title) {
        // Both fields must be set before the state change, because setState reads them to build
        // TermsFragment.
        mCurrentTermsTitle = title;
        mCurrentTermsId = termsId;
        setState(ParentActivityState.TERMS_DETAILS);
    }

    @Override
    public void createNewProfile() {
        // Started for a result so that onActivityResult can flag a dashboard refresh when the
        // profile screen returns.
        Intent intent = new Intent(this, ProfilesActivity.class);
        intent.putExtra("CREATE_PROFILE_PARENT", true);
        startActivityForResult(intent, PROFILE_CREATE_REQUEST_CODE);
    }

    @Override
    public void openSkillPage() {
        // Hands the skill page URL to whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(ALEXA_SKILL_PAGE_URL));
        startActivity(intent);
    }

    private void startReading(final String storyId) {
        // Passes the story id under STORY_ID and starts the STORY_OPENED analytics timer just
        // before launching.
        Intent intent = new Intent(ParentActivity.this, StoryDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("STORY_ID", storyId);
        intent.putExtras(bundle);
        DialogApplication.startAnalyticsTimer(AnalyticsTag.STORY_OPENED);
        startActivityForResult(intent, STORY_DETAIL_ACTIVITY_PARENT_CODE);
    }

    /**
     * Forward navigation: the new screen slides in from the right.
     */
    private void setState(ParentActivityState newState) {
        setState(newState, true);
    }

    /**
     * Re-entering the current state is skipped, except for DASHBOARD, which is always rebuilt so
     * that a refresh after a profile change or deletion creates a fresh carousel fragment.
     * increasing picks the slide direction: true brings the new screen in from the right, and
     * false, used by back navigation, brings it in from the left.
     */
    private void setState(ParentActivityState newState, boolean increasing) {

        if (newState != ParentActivityState.DASHBOARD && newState == mState) {
            return;
        }

        mState = newState;

        Fragment fragment;

        boolean transition = false;

        switch(mState) {
            case LOADING:
                hideToolbar();
                fragment = LoadingFragment.newInstance();
                break;
            case DASHBOARD:
                // Only the dashboard shows the settings button; the settings and terms titles hide
                // it.
                setToolbarTitle("Parent Dashboard", true);
                fragment = ParentDashboardCarouselFragment.newInstance();
                // The carousel fragment receives the last reported position and the profile-return
                // flag as arguments.
                Bundle bundle = new Bundle();
                bundle.putInt(DASHBOARD_INDEX_KEY, mCurrentPosition);
                bundle.putBoolean(DASHBOARD_FROM_PROFILE_KEY, mReturnedFromProfileActivity);
                fragment.setArguments(bundle);
                transition = true;
                break;
            case SETTINGS:
                setToolbarTitle("Settings", false);
                fragment = ParentSettingsFragment.newInstance();
                transition = true;
                break;
            case FAQ:
                // TODO: implement
                Log.d("debugTag", "TODO: Finish FAQ");
                return;
            case TERMS:
                setToolbarTitle("Terms of Service", false);
                fragment = TermsChooserFragment.newInstance();
                transition = true;
                break;
            case TERMS_DETAILS:
                // The terms detail screen runs without the toolbar.
                hideToolbar();
                fragment = TermsFragment.newInstance(mCurrentTermsId, mCurrentTermsTitle);
                transition = true;
                break;
            default:
                // All six constants have a case, so this is reached only by a constant added later
                // without one.
                throw new IllegalStateException("Unknown state for ParentActivity");
        }

        // LOADING is the only state that reaches here without a transition; it is swapped in with
        // no animation.
        if (transition) {
            if (increasing) {
                setFragmentWithTransition(fragment, R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                setFragmentWithTransition(fragment, R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } else {
            setFragment(fragment);
        }
    }

    /**
     * Sets the title, shows or hides the settings button, and makes the toolbar visible again
     * after LOADING or TERMS_DETAILS hid it.
     */
    private void setToolbarTitle(String title, boolean openSettingsVisible) {
        mTitleTextView.setText(title);
        mSettingsButton.setVisibility(openSettingsVisible ? View.VISIBLE : View.GONE);
        showToolbar();
    }


    /**
     * The loaded map is not read here; success only moves the screen from LOADING to DASHBOARD.
     * Either failure shows a toast and finishes the activity, because there is no dashboard to
     * fall back to.
     */
    private class ParentDashboardCallback implements ParentDashboardManager.ParentDashboardLoadedBulkCallback {

        @Override
        public void dashboardsLoaded(Map<String, AMZNParentDashboardResponse> dashboard) {
            setState(ParentActivityState.DASHBOARD);
        }

        @Override
        public void onError() {
            showErrorToast("Error loading Parent Dashboard");
            finish();
        }

        @Override
        public void onNetworkError() {
            showErrorToast("Network Error loading Parent Dashboard");
            finish();
        }
    }
}
