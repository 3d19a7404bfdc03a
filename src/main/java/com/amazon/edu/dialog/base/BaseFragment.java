/*
 * Provides the common base for the app's fragments. Each instance is subscribed to the default
 * EventBus from onCreate to onDestroy, and the class declares empty handlers for seven event types
 * that subclasses override. Every accessor reaches shared managers, models, audio controllers and
 * caches through the host activity's DialogApplication, mostly by way of its UserManager and
 * CurrentProfileManager. These objects are looked up on each call. Those lookups need an attached
 * activity: verifyActivity checks for one, and showErrorToast logs and skips when there is none.
 */
package com.amazon.edu.dialog.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.audio.PollyAudioController;
import com.amazon.edu.dialog.audio.SimpleAudioController;
import com.amazon.edu.dialog.audio.TextToSpeechController;
import com.amazon.edu.dialog.bitmaps.BitmapRepresentativeColorCache;
import com.amazon.edu.dialog.databases.cache.RecentSearchesCache;
import com.amazon.edu.dialog.databases.managers.CollectionCacheManager;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.databases.managers.ParentDashboardManager;
import com.amazon.edu.dialog.databases.managers.ServerSettingsManager;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.databases.managers.UserSettingsManager;
import com.amazon.edu.dialog.databases.persistent.InAppNotificationCache;
import com.amazon.edu.dialog.databases.persistent.PersistentAppStateModel;
import com.amazon.edu.dialog.databases.persistent.PersistentGlossaryModel;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.databases.persistent.PersistentServerSettingsModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryFavoritesModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryProgressModel;
import com.amazon.edu.dialog.databases.persistent.PersistentUserModel;
import com.amazon.edu.dialog.listeners.OnAccessibilityFocusEvent;
import com.amazon.edu.dialog.listeners.OnDownloadProgressEvent;
import com.amazon.edu.dialog.listeners.OnFavoriteEvent;
import com.amazon.edu.dialog.listeners.OnProfileReadLoadedEvent;
import com.amazon.edu.dialog.listeners.OnReadStoryEvent;
import com.amazon.edu.dialog.listeners.OnRecentlyViewedEvent;
import com.amazon.edu.dialog.listeners.OnStoryLoadedEvent;
import com.amazon.edu.dialog.user.UserManager;
import com.danikula.videocache.HttpProxyCacheServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseFragment extends Fragment {

    /**
     * Three load-state codes, 0 to 2, that subclasses use to mark content as loading, empty or
     * ready.
     */
    public static final int LOADING = 0;
    public static final int NO_RESULTS_FOUND = 1;
    public static final int LOADED = 2;

    private static final String TAG = BaseFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts for the fragment's whole life, including periods when its view is
        // destroyed, so a handler may run with no view present; unregistering in onDestroy ends
        // delivery.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    protected boolean verifyActivity() {
        // && short-circuits, so getDialogApplication, which dereferences getActivity(), runs only
        // when an activity is attached; a detached fragment gets false and an error log.
        final boolean activityValid = getActivity() != null && getDialogApplication() != null;
        if(!activityValid) {
            Log.e(TAG, "Activity has detached");
        }

        return activityValid;
    }

    protected boolean onBackButtonPressed() {
        // BaseActivity.onBackPressed calls this first; return true to consume the press, or keep
        // the default false to let the activity's normal back behavior run.
        return false;
    }

    /**
     * With no threadMode given, each handler runs on the thread that posted the event. These empty
     * handlers also give every subclass the subscriber methods that EventBus register requires,
     * even if the subclass declares none of its own.
     */
    @Subscribe
    public void onEvent(final OnFavoriteEvent event) {

    }

    @Subscribe
    public void onEvent(final OnRecentlyViewedEvent event) {

    }

    @Subscribe
    public void onEvent(final OnReadStoryEvent event) {

    }

    @Subscribe
    public void onEvent(final OnStoryLoadedEvent event) {

    }

    @Subscribe
    public void onEvent(final OnDownloadProgressEvent event) {

    }

    @Subscribe
    public void onEvent(final OnProfileReadLoadedEvent event) {

    }

    @Subscribe
    public void onEvent(final OnAccessibilityFocusEvent event) {

    }

    private DialogApplication getDialogApplication() {
        // Dereferences getActivity() without a check, so every accessor below needs an attached
        // fragment; where detachment is possible, test with verifyActivity first.
        return ((DialogApplication)getActivity().getApplication());
    }

    protected InAppNotificationCache getInAppNotificationCache() {
        return getDialogApplication().getInAppNotficationCache();
    }

    protected AccessibilityManager getAccessibilityManager() {
        return getDialogApplication().getAccessibilityManager();
    }

    protected TextToSpeechController getTextToSpeechController() {
        return getDialogApplication().getTextToSpeechController();
    }

    protected PollyAudioController getPollyAudioController() {
        return getDialogApplication().getPollyAudioController();
    }

    protected SimpleAudioController getSimpleAudioController() {
        return getDialogApplication().getSimpleAudioController();
    }

    protected PersistentAppStateModel getAppStateModel() {
        return getDialogApplication().getAppStateModel();
    }

    protected HttpProxyCacheServer getProxy() {
        // Returns the app-wide HttpProxyCacheServer, the local proxy that caches remote video
        // while it streams.
        return getDialogApplication().getVideoProxyCache();
    }

    protected UserManager getUserManager() {
        return getDialogApplication().getUserManager();
    }

    protected PersistentUserModel getCurrentUser() {
        return getUserManager().getCurrentUser();
    }
    
    protected UserSettingsManager getCurrentUserSettings() {
        return getUserManager().getCurrentUserSettings();
    }

    /**
     * Glossary, favorites, profile settings and recent searches all come from the current profile
     * manager, so they follow whichever profile is current when called.
     */
    protected CurrentProfileManager getCurrentProfileManager() { return getUserManager().getCurrentProfileManager(); }

    protected PersistentProfileModel getCurrentProfile() {
        return getCurrentProfileManager().getCurrentProfile();
    }

    protected PersistentGlossaryModel getCurrentGlossary() { return getCurrentProfileManager().getCurrentGlossary(); }

    protected PersistentStoryFavoritesModel getCurrentFavorites() {
        return getCurrentProfileManager().getCurrentFavorites();
    }

    protected PersistentProfileSettingsModel getCurrentProfileSettings() { return getCurrentProfileManager().getCurrentProfileSettings(); }

    protected RecentSearchesCache getRecentSearchesCache() { return getCurrentProfileManager().getRecentSearchesCache(); }

    protected CurrentStoryManager getCurrentStoryManager() { return getUserManager().getCurrentStoryManager(); }

    protected PersistentStoryModel getCurrentStoryModel() {
        return getCurrentStoryManager().getCurrentStory();
    }

    protected PersistentStoryProgressModel getCurrentStoryProgressModel() {
        return getCurrentStoryManager().getCurrentStoryProgress();
    }

    protected StoryCacheManager getStoryCacheManager() { return getUserManager().getStoryCacheManager(); }

    public CollectionCacheManager getCollectionCacheManager() { return getUserManager().getCollectionCacheManager(); }

    /**
     * Hands the callback to ServerSettingsManager.getGenres; the genres arrive through the
     * callback rather than as a return value.
     */
    protected void getGenres(final ServerSettingsManager.GenresLoadedCallback callback) { getDialogApplication().getServerSettingsManager().getGenres(callback); }

    protected PersistentServerSettingsModel getCachedServerSettings() { return getDialogApplication().getServerSettingsManager().getCachedServerSettings(); }

    protected ParentDashboardManager getParentDashboardManager() {
        return getDialogApplication().getParentDashboardManager();
    }

    protected BitmapRepresentativeColorCache getBitmapRepresentativeColorCache() {
        return getDialogApplication().getBitmapRepresentativeColorCache();
    }

    protected void showKeyboard() { getDialogApplication().getKeyboardManager().showKeyboard(); }

    protected void hideKeyboard() { getDialogApplication().getKeyboardManager().hideKeyboard(); }

    protected void showErrorToast(@StringRes int messageId) {
        // Checks for detachment directly rather than through verifyActivity. The cast requires the
        // host activity to extend BaseActivity, which then shows the toast on the UI thread.
        if(getActivity() == null) {
            Log.e(TAG, "Unable to show ErrorToast - null activity");
        } else {
            ((BaseActivity)getActivity()).showErrorToast(messageId);
        }
    }
}
