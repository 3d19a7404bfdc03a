/*
 * Sets up the shared base for full-screen activities: a common layout with a toolbar, a content
 * container and a pair of curved mask and shadow views, hosting one fragment at a time in that
 * container. Lifecycle work comes in pairs. The screen-lock receiver is registered in onCreate and
 * unregistered in onDestroy, and the four lifecycle listeners and the analytics session start in
 * onResume and stop in onPause, so only the resumed activity gets those callbacks. Back presses go
 * to the shown BaseFragment first. The current fragment and the toolbar visibility are saved and
 * restored across recreation. Accessors reach shared managers and models through the application
 * object and its UserManager.
 */
package com.amazon.edu.dialog.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.AnimRes;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.application.notifications.DialogNotificationManager;
import com.amazon.edu.dialog.application.receiver.ScreenLockReceiver;
import com.amazon.edu.dialog.application.state.LoginListener;
import com.amazon.edu.dialog.application.state.StoryDownloadLifecycleListener;
import com.amazon.edu.dialog.application.state.SubscriptionLifecycleListener;
import com.amazon.edu.dialog.application.weblab.WeblabLifecycleListener;
import com.amazon.edu.dialog.bitmaps.BitmapRepresentativeColorCache;
import com.amazon.edu.dialog.databases.managers.CollectionCacheManager;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.databases.managers.ParentDashboardManager;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.databases.managers.SubscriptionManager;
import com.amazon.edu.dialog.databases.managers.UserSettingsManager;
import com.amazon.edu.dialog.databases.persistent.PersistentAppStateModel;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.databases.persistent.PersistentServerSettingsModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryProgressModel;
import com.amazon.edu.dialog.databases.persistent.PersistentUserModel;
import com.amazon.edu.dialog.iap.InAppPurchaseManager;
import com.amazon.edu.dialog.login.LauncherActivity;
import com.amazon.edu.dialog.user.UserManager;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.BezierMaskPathView;
import com.amazon.edu.dialog.widgets.BezierShadowPathView;

public abstract class BaseActivity extends AppCompatActivity
        implements LoginListener, SubscriptionLifecycleListener, StoryDownloadLifecycleListener, WeblabLifecycleListener {

    private static final String TAG = BaseActivity.class.getSimpleName();

    public static final String INTENT_STORY_ID = "INTENT_STORY_ID";

    /**
     * Together these flags make the started activity the root of a fresh task and clear every
     * activity that was in the task before; showLauncherActivity uses them so the launcher opens
     * with nothing behind it.
     */
    protected static final int INTENT_FLAG = Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    protected static final String TIMESTAMP_TAG = "TIMESTAMP";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState, one for the hosted
     * fragment and one for the toolbar wrapper's visibility.
     */
    private static final String CURRENT_FRAGMENT_TAG = "CURRENT_FRAGMENT";
    private static final String TOOLBAR_VISIBLE_TAG = "TOOLBAR_VISIBLE";

    /**
     * All of these are looked up in onCreate; mToolbarWrapper, not mToolbar, is what showToolbar,
     * hideToolbar and headerShown act on.
     */
    private Toolbar mToolbar;
    private View mToolbarWrapper;
    private View mContent;

    private BezierMaskPathView bezierPath;
    private BezierShadowPathView bezierShadow;

    /**
     * Layout passed to setContentView in onCreate. A subclass may assign another, but it must
     * still contain toolbar, toolbarWrapper, flContent, bezierMask and bezierShadow, because the
     * lookups are used later without null checks.
     */
    protected int contentViewId = R.layout.activity_fragment_holder;

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Title removal and fullscreen are requested before setContentView, because Android
        // rejects requestWindowFeature once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(contentViewId);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarWrapper = findViewById(R.id.toolbarWrapper);
        mContent = findViewById(R.id.flContent);
        setSupportActionBar(mToolbar);

        bezierPath = (BezierMaskPathView) findViewById(R.id.bezierMask);
        bezierShadow = (BezierShadowPathView) findViewById(R.id.bezierShadow);

        // The mask and the shadow receive identical arguments so the shadow follows the mask's
        // curve; the lengths go through UiUtils.dipToPx while the two fractions are passed
        // unchanged.
        bezierPath.updateCurve(
                -UiUtils.dipToPx(getResources(), 20),
                -UiUtils.dipToPx(getResources(), 10),
                UiUtils.dipToPx(getResources(), 10),
                0.25f,
                -UiUtils.dipToPx(getResources(), 60),
                0.4f);

        bezierShadow.updateCurve(
                -UiUtils.dipToPx(getResources(), 20),
                -UiUtils.dipToPx(getResources(), 10),
                UiUtils.dipToPx(getResources(), 10),
                0.25f,
                -UiUtils.dipToPx(getResources(), 60),
                0.4f);

        // On a tablet in landscape, both views are updated a second time, replacing the default
        // curve just applied; the two resource booleans select this case from the current
        // configuration.
        if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
            bezierPath.updateCurve(
                    -UiUtils.dipToPx(getResources(), 40),
                    -UiUtils.dipToPx(getResources(), 20),
                    -UiUtils.dipToPx(getResources(), 100),
                    0.66f,
                    UiUtils.dipToPx(getResources(), 20),
                    0.1f);

            bezierShadow.updateCurve(
                    -UiUtils.dipToPx(getResources(), 40),
                    -UiUtils.dipToPx(getResources(), 20),
                    -UiUtils.dipToPx(getResources(), 100),
                    0.66f,
                    UiUtils.dipToPx(getResources(), 20),
                    0.1f);
        }

        // The single shared ScreenLockReceiver instance is registered once per activity and
        // unregistered in onDestroy, so each live activity holds one registration.
        registerReceiver(ScreenLockReceiver.getInstance(), ScreenLockReceiver.INTENT_FILTER);

        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // A missing NOTIFICATION_ID reads as 0, so 0 means the activity was not opened from a
            // notification; any other id removes that notification and logs one opened event.
            final int notificationId = extras.getInt("NOTIFICATION_ID", 0);
            if (notificationId != 0) {
                DialogNotificationManager.removeNotification(getDialogApplication(), notificationId);
                DialogApplication.logAnalytics(AnalyticsTag.PUSH_NOTIFICATION_OPENED);
            }
        }

        // Phones are locked to portrait; on tablets the orientation is left as it is.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        // Registering here and deregistering in onPause limits login, subscription, download and
        // weblab callbacks to the activity that is currently resumed.
        getUserManager().registerLoginLifecycleListener(this);
        getUserManager().registerSubscriptionLifecycleListener(this);
        getUserManager().registerStoryDownloadLifecycleListener(this);
        getUserManager().registerWeblabLifecycleListener(this);
        DialogApplication.resumeAnalytics(getClass().getName());
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        // Resolves the fragment saved under CURRENT_FRAGMENT_TAG and puts it back into flContent
        // with a new replace transaction.
        Fragment currentFragment = getSupportFragmentManager().getFragment(state, CURRENT_FRAGMENT_TAG);
        if(currentFragment != null) {
            setFragment(currentFragment);
        }

        // If the bundle has no saved value, the default is GONE, so the toolbar ends up hidden.
        mToolbarWrapper.setVisibility(state.getInt(TOOLBAR_VISIBLE_TAG, View.GONE));
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only the fragment currently in flContent is saved; putFragment stores a reference that
        // the fragment manager resolves again after recreation.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.flContent);
        if(currentFragment != null) {
            fragmentManager.putFragment(outState, CURRENT_FRAGMENT_TAG, currentFragment);
        }

        // Stores VISIBLE, INVISIBLE or GONE as an int, which onRestoreInstanceState passes
        // straight back to setVisibility.
        outState.putInt(TOOLBAR_VISIBLE_TAG, mToolbarWrapper.getVisibility());
    }

    @Override
    @CallSuper
    protected void onPause() {
        super.onPause();
        getUserManager().deregisterLoginLifecycleListener(this);
        getUserManager().deregisterSubscriptionLifecycleListener(this);
        getUserManager().deregisterStoryDownloadLifecycleListener(this);
        getUserManager().deregisterWeblabLifecycleListener(this);
        DialogApplication.pauseAnalytics(getClass().getName());
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(ScreenLockReceiver.getInstance());
    }

    @Override
    public void onBackPressed() {
        try {
            // When the fragment returns true, the press is consumed and the default handling below
            // is skipped.
            BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.flContent);
            if (baseFragment.onBackButtonPressed()) {
                return;
            }
        } catch(ClassCastException | NullPointerException e) {
            // No BaseFragment showing; use the default back handling
        }

        super.onBackPressed();
    }

    public boolean headerShown() {
        // Only GONE counts as hidden; an INVISIBLE wrapper still reports the header as shown.
        return mToolbarWrapper.getVisibility() != View.GONE;
    }

    protected void setFragment(Fragment newFragment) {
        // Replaces whatever is in flContent. The transaction is not added to the back stack.
        // Commit schedules it instead of running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, newFragment).commit();
    }

    protected void setFragmentWithTransition(Fragment newFragment, @AnimRes int in, @AnimRes int out) {
        // Does the same replace as setFragment, with in animating the entering fragment and out
        // the leaving one.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(in, out).replace(R.id.flContent, newFragment).commit();
    }

    protected void setToolbarContent(@LayoutRes int layoutResId) {
        // Inflating with mToolbar as the root attaches the new views to the toolbar, so repeated
        // calls add to its contents rather than replacing them.
        LayoutInflater.from(this).inflate(layoutResId, mToolbar);
        showToolbar();
    }

    protected void showToolbar() {
        mToolbarWrapper.setVisibility(View.VISIBLE);
    }

    protected void hideToolbar() {
        mToolbarWrapper.setVisibility(View.GONE);
    }

    protected void hideBezier() {
        // Setting the colors to transparent leaves both views in place, so the layout does not
        // shift.
        bezierPath.setColor(Color.TRANSPARENT);
        bezierShadow.setColor(Color.TRANSPARENT);
    }

    private DialogApplication getDialogApplication() {
        // Casts the application object, so the app's Application class must be DialogApplication
        // or a ClassCastException is thrown.
        return ((DialogApplication)getApplication());
    }

    /**
     * The accessors below look objects up on every call and cache nothing. App-wide ones come from
     * DialogApplication and per-user ones come through UserManager.
     */
    protected PersistentAppStateModel getAppStateModel() {
        return getDialogApplication().getAppStateModel();
    }

    protected UserManager getUserManager() {
        return getDialogApplication().getUserManager();
    }

    protected InAppPurchaseManager getInAppPurchaseManager() { return getUserManager().getInAppPurchaseManager(); }

    protected PersistentUserModel getCurrentUser() {
        return getUserManager().getCurrentUser();
    }

    protected CurrentProfileManager getCurrentProfileManager() { return getUserManager().getCurrentProfileManager(); }

    protected PersistentProfileModel getCurrentProfile() {
        return getCurrentProfileManager().getCurrentProfile();
    }

    protected UserSettingsManager getCurrentUserSettings() {
        return getUserManager().getCurrentUserSettings();
    }

    protected ParentDashboardManager getParentDashboardManager() {
        return getDialogApplication().getParentDashboardManager();
    }

    protected CurrentStoryManager getCurrentStoryManager() { return getUserManager().getCurrentStoryManager(); }

    protected PersistentStoryModel getCurrentStoryModel() {
        return getCurrentStoryManager().getCurrentStory();
    }

    protected PersistentStoryProgressModel getCurrentStoryProgressModel() {
        return getCurrentStoryManager().getCurrentStoryProgress();
    }

    protected void clearCurrentStoryData() {
        getCurrentStoryManager().clearCurrentStoryData();
    }

    public StoryCacheManager getStoryCacheManager() { return getUserManager().getStoryCacheManager(); }

    public CollectionCacheManager getCollectionCacheManager() { return getUserManager().getCollectionCacheManager(); }

    public void hideKeyboard() { getDialogApplication().getKeyboardManager().hideKeyboard(); }

    protected PersistentServerSettingsModel getCachedServerSettings() { return getDialogApplication().getServerSettingsManager().getCachedServerSettings(); }

    protected BitmapRepresentativeColorCache getBitmapRepresentativeColorCache() {
        return getDialogApplication().getBitmapRepresentativeColorCache();
    }

    /**
     * The default listener handlers return false and do nothing, and subclasses override the
     * events they need; the two login handlers are marked CallSuper, so overrides must call up to
     * them.
     */
    @Override
    @CallSuper
    public boolean loginSuccess(LoginRequestCode loginRequestCode, Bundle requestBundle) {
        return false;
    }

    @Override
    @CallSuper
    public boolean loginFailure(LoginRequestCode loginRequestCode, Bundle requestBundle, String additionalMessage) {
        return false;
    }

    @Override
    public boolean subscriptionSuccess(SubscriptionLifecycleListener.IAPRequestCode subscriptionRequestCode, Bundle subscriptionRequestBundle, SubscriptionManager.SubscriptionModel subscriptionModel) {
        return false;
    }

    @Override
    public boolean subscriptionFailure(SubscriptionLifecycleListener.IAPRequestCode subscriptionRequestCode, Bundle subscriptionRequestBundle) {
        return false;
    }

    @Override
    public boolean storyDownloadSuccess(StoryDownloadLifecycleListener.StoryDownloadRequestCode storyDownloadRequestCode, Bundle storyDownloadRequestBundle) {
        return false;
    }

    @Override
    public boolean storyDownloadFailure(StoryDownloadLifecycleListener.StoryDownloadRequestCode storyDownloadRequestCode, StoryDownloadLifecycleListener.StoryDownloadFailureCode failureCode, Bundle storyDownloadRequestBundle) {
        return false;
    }

    @Override
    public boolean weblabSyncSuccess(WeblabLifecycleListener.WeblabRequestCode requestCode, Bundle requestBundle) {
        return false;
    }

    @Override
    public boolean weblabSyncFailure(WeblabLifecycleListener.WeblabRequestCode requestCode, Bundle requestBundle) {
        return false;
    }

    protected void showLauncherActivity() {
        final Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(INTENT_FLAG);
        startActivity(intent);
    }

    public void showErrorToast(@StringRes int messageId) {
        // The string resource is resolved on the calling thread before the toast is handed to the
        // UI thread.
        showErrorToast(getString(messageId));
    }

    protected void showErrorToast(final String message) {
        // runOnUiThread runs the toast at once when called on the UI thread and posts it
        // otherwise, so this method can be called from background callbacks.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
