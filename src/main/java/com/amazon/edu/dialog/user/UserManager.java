/*
 * Acts as the per-user coordinator. The constructor builds the story, collection, profile,
 * current-story, purchase, settings and subscription managers around one shared
 * PersistentUserModel. postInit later creates the access token and weblab managers, so it must run
 * before any login or weblab call. Every login path (silent, interactive, credential confirmation,
 * forced secondary sign-in) first waits for app settings, then resolves a directed id through the
 * MAP account manager and hands it to setCurrentUser. setCurrentUser loads the user and then their
 * profiles before reporting success or failure to the login lifecycle listeners. Choosing a
 * profile and logging out both reset in-memory profile and story state through clearProfileData.
 */
package com.amazon.edu.dialog.user;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.notifications.NotificationInterface;
import com.amazon.edu.dialog.application.state.LoginLifecycleManager;
import com.amazon.edu.dialog.application.state.LoginListener;
import com.amazon.edu.dialog.application.state.StoryDownloadLifecycleListener;
import com.amazon.edu.dialog.application.state.SubscriptionLifecycleListener;
import com.amazon.edu.dialog.application.state.SubscriptionLifecycleManager;
import com.amazon.edu.dialog.application.weblab.WebLabManager;
import com.amazon.edu.dialog.application.weblab.WeblabLifecycleListener;
import com.amazon.edu.dialog.audio.AudioCache;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.cache.UserStoryProgressCache;
import com.amazon.edu.dialog.databases.managers.AccessTokenManager;
import com.amazon.edu.dialog.databases.managers.CollectionCacheManager;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.databases.managers.ServerSettingsManager;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.databases.managers.SubscriptionManager;
import com.amazon.edu.dialog.databases.managers.UserSettingsManager;
import com.amazon.edu.dialog.databases.persistent.PersistentUserModel;
import com.amazon.edu.dialog.iap.InAppPurchaseManager;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.identity.auth.device.api.SigninOption;

/**
 * This takes care of all important management relating to the user
 * and their details
 */
public class UserManager {
    /**
     * Log tag passed to every Log.e call in this class.
     */
    private static final String TAG = "UserManager";

    /**
     * Backpointer to application context
     */
    private final DialogApplication mContext;

    /**
     * The lifecycle manager for managing changes in login status
     */
    private final LoginLifecycleManager mLoginLifecycleManager;

    /**
     * The lifecycle manager for managing changes in subscription status
     */
    private final SubscriptionLifecycleManager mSubscriptionLifecycleManager;

    /**
     * Null until postInit assigns it. attemptLoginToExistingAccount, the registration success path
     * of login, and both success branches of forceSignIn call clear() on it right before
     * setCurrentUser. Those paths therefore depend on postInit having run first.
     */
    private AccessTokenManager mAccessTokenManager;

    /**
     * The server settings manager
     */
    private final ServerSettingsManager mServerSettingsManager;

    /**
     * The persistent model for the current logged-in user
     */
    private final PersistentUserModel mCurrentUserModel;

    /**
     * The story cache manager for the user
     */
    private final StoryCacheManager mStoryCacheManager;

    /**
     * The collection cache manager
     */
    private final CollectionCacheManager mCollectionCacheManager;

    /**
     * The current profile manager for the user
     */
    private final CurrentProfileManager mCurrentProfileManager;

    /**
     * The current story manager to track the currently reading
     * story and forward listeners about story progress
     */
    private final CurrentStoryManager mCurrentStoryManager;

    /**
     * The inapp purchase manager of the current user
     */
    private final InAppPurchaseManager mInAppPurchaseManager;

    /**
     * The weblab manager for the user
     */
    private WebLabManager mWeblabManager;

    /**
     * The user settings for the user
     */
    private final UserSettingsManager mUserSettingsManager;

    /**
     * Constructor. Sets up member variables
     */
    public UserManager(DialogApplication context, ServerSettingsManager serverSettingsManager,
                       AMZNApiInterface apiInterface, NotificationInterface notificationInterface,
                       AudioCache audioCache) {
        // Construction order follows the dependencies between managers. The story cache manager
        // must exist before the profile manager, which takes its story cache, and both feed the
        // current story manager. The user model is built before the purchase manager that receives
        // it.
        mContext = context;
        // Created here rather than injected, so the only way to observe login outcomes from this
        // class is to register through registerLoginLifecycleListener.
        mLoginLifecycleManager = new LoginLifecycleManager();
        // The subscription API interface is used twice: once here, wrapped in a
        // SubscriptionManager, and once by the purchase manager below.
        mSubscriptionLifecycleManager =
                new SubscriptionLifecycleManager(new SubscriptionManager(context,
                        apiInterface.getSubscriptionInterface()));
        mServerSettingsManager = serverSettingsManager;
        // The single user model shared by the purchase manager and, after postInit, the access
        // token manager. Its directed id also decides isUserLoggedIn.
        mCurrentUserModel = new PersistentUserModel(context, apiInterface.getUserInterface());
        mStoryCacheManager = new StoryCacheManager(context, apiInterface.getStoryInterface(),
                apiInterface.getProgressInterface());
        mCollectionCacheManager = new CollectionCacheManager(context, apiInterface.getCollectionInterface());
        // Receives mStoryCacheManager's own story cache, so profile loading and story caching work
        // against the same cache object.
        mCurrentProfileManager = new CurrentProfileManager(context, mStoryCacheManager.getStoryCache(),
                apiInterface);
        // Combines the story cache, the profile manager and the caller's audio cache to track the
        // story being read. It also owns the story download listeners.
        mCurrentStoryManager = new CurrentStoryManager(context, mStoryCacheManager,
                mCurrentProfileManager, audioCache);
        mInAppPurchaseManager = new InAppPurchaseManager(context, apiInterface.getSubscriptionInterface(),
                mCurrentUserModel);
        // The user settings manager is keyed by directed id when cleared at logout.
        mUserSettingsManager = new UserSettingsManager(context, apiInterface.getNotificationsInterface(),
                notificationInterface);
    }

    /**
     * Finishes initialization of the purchase, access token and weblab managers
     * @return The access token manager
     */
    public AccessTokenManager postInit() {
        // Split from the constructor. Until it runs, mAccessTokenManager and mWeblabManager stay
        // null, and every weblab delegate, setCurrentUser and the token-clearing login paths would
        // dereference them.
        mInAppPurchaseManager.initialize();
        mAccessTokenManager = new AccessTokenManager(mContext, mCurrentUserModel);
        mWeblabManager = new WebLabManager(mContext);

        // Returns the same instance that the login flows later clear, so the caller and this class
        // share token state.
        return mAccessTokenManager;
    }

    /**
     * @return True if a user is currently logged in, false otherwise
     */
    public boolean isUserLoggedIn() {
        // Login state comes only from whether the persistent model holds a directed id, not from
        // the MAP account manager. A registered MAP account alone does not count as logged in
        // until setCurrentUser has loaded it.
        return mCurrentUserModel.containsDirectedId();
    }

    /**
     * Listeners added here receive the handleLoginSuccess and handleLoginFailure calls issued by
     * every login flow below.
     */
    public void registerLoginLifecycleListener(LoginListener listener) {
        mLoginLifecycleManager.registerLoginListener(listener);
    }

    public void deregisterLoginLifecycleListener(LoginListener listener) {
        mLoginLifecycleManager.deregisterLoginListener(listener);
    }

    /**
     * Subscription listeners are notified through the lifecycle manager when getSubscriptionStatus
     * results arrive.
     */
    public void registerSubscriptionLifecycleListener(SubscriptionLifecycleListener listener) {
        mSubscriptionLifecycleManager.registerIAPListener(listener);
    }


    public void deregisterSubscriptionLifecycleListener(SubscriptionLifecycleListener listener) {
        mSubscriptionLifecycleManager.deregisterIAPListener(listener);
    }

    /**
     * Story download listeners are stored on the current story manager, not on this class.
     */
    public void registerStoryDownloadLifecycleListener(StoryDownloadLifecycleListener listener) {
        mCurrentStoryManager.registerListener(listener);
    }

    public void deregisterStoryDownloadLifecycleListener(StoryDownloadLifecycleListener listener) {
        mCurrentStoryManager.deregisterListener(listener);
    }

    /**
     * Get the subscription state for the current user and post an update to any registered
     * listeners
     */
    public void getSubscriptionStatus(SubscriptionLifecycleListener.IAPRequestCode requestCode,
                                      Bundle requestData, String directedId) {
        // The directed id is passed in by the caller rather than read from mCurrentUserModel, so a
        // status check can target an id other than the loaded user's.
        mSubscriptionLifecycleManager.getSubscriptionStatus(requestCode, requestData, directedId);
    }

    public InAppPurchaseManager getInAppPurchaseManager() {
        return mInAppPurchaseManager;
    }

    /**
     * Retrieves the current story cache manager
     * @return The current story cache manager
     */
    public StoryCacheManager getStoryCacheManager() {
        return mStoryCacheManager;
    }

    /**
     * Gets the collectioncachemanager
     * @return The collectionCacheManager for the user
     */
    public CollectionCacheManager getCollectionCacheManager() {
        return mCollectionCacheManager;
    }

    /**
     * Retrieves the manager of the currently reading story
     * @return The current story manager
     */
    public CurrentStoryManager getCurrentStoryManager() {
        return mCurrentStoryManager;
    }

    /**
     * Gets the persistent model for the current user
     * @return The current user model
     */
    public PersistentUserModel getCurrentUser() {
        return mCurrentUserModel;
    }

    /**
     * Gets the current profile manager
     * @return The current profile manager
     */
    public CurrentProfileManager getCurrentProfileManager() {
        return mCurrentProfileManager;
    }

    public UserSettingsManager getCurrentUserSettings() {
        return mUserSettingsManager;
    }

    public void registerWeblabLifecycleListener(WeblabLifecycleListener listener) {
        // Requires postInit, because mWeblabManager is null before it.
        mWeblabManager.registerWeblabLifecycleListener(listener);
    }

    public void deregisterWeblabLifecycleListener(WeblabLifecycleListener listener) {
        mWeblabManager.deregisterWeblabLifecycleListener(listener);
    }

    public void updateWeblab() {
       // Uses the UPDATE_WEBLABS request code and passes null as the request data. Like the other
       // weblab delegates, it needs postInit first.
       mWeblabManager.updateSynchronous(WeblabLifecycleListener.WeblabRequestCode.UPDATE_WEBLABS, null);
    }

    public String getWeblabTreatment(WebLabManager.Weblabs weblab) {
        // Returns the treatment string the weblab manager holds for the given weblab. The directed
        // id it was last given comes from setCurrentUser.
        return mWeblabManager.getTreatment(weblab);
    }

    public WebLabManager getWeblabManager() {
        return mWeblabManager;
    }

    /**
     * Attempt to silently sign into the most recently logged in user
     * @return True if a network is available and a user exists, false otherwise
     */
    public boolean attemptLoginToExistingAccount(final LoginListener.LoginRequestCode requestId,
                                                 final Bundle args) {
        // Treats a connecting network as available too, so a link that is still coming up lets the
        // attempt proceed.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean networkEnabled = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        /*
         * Immediately return failure if there is no network
         */
        if (!networkEnabled) {
            // On this early return no listener is notified, so the caller must act on the false
            // result itself.
            Log.e(TAG, "No network detected");
            return false;
        } else {
            // Reads the app's registered MAP account. A null or empty id means nothing to restore,
            // and that also returns false without notifying listeners.
            final String directedId = getMAPAccountManager().getAccount();
            if (TextUtils.isEmpty(directedId)) {
                return false;
            } else {
                // Clears token state before the asynchronous settings load, so any token request
                // made while settings load starts from an empty token store.
                mAccessTokenManager.clear();
                // The settings load is asynchronous. Its outcome reaches the login listeners
                // later, either through setCurrentUser or through one of the two failure callbacks
                // below.
                mServerSettingsManager.getAppSettings(new ServerSettingsManager.SettingsLoadedCallback() {
                    @Override
                    public void onSettingsLoaded(AMZNSettingsResponse settings) {
                        setCurrentUser(directedId, requestId, args);
                    }

                    @Override
                    public void onError() {
                        mLoginLifecycleManager.handleLoginFailure(requestId, args,
                                "Error loading settings");
                    }

                    @Override
                    public void onNetworkError() {
                        mLoginLifecycleManager.handleLoginFailure(requestId, args,
                                mContext.getString(R.string.no_internet_connection));
                    }
                });
            }
        }

        // True only means a silent login was started. For example, with a network and a registered
        // account this returns true even if settings or profile loading later fails through the
        // listeners.
        return true;
    }

    /**
     * Login to a AMZN account
     *
     * @param activity The activity this should be called from
     */
    public void login(final Activity activity, final LoginListener.LoginRequestCode requestId,
                      final Bundle args) {
        // Nothing is shown or checked until app settings load. Both settings error callbacks
        // report the no-internet message in this flow.
        mServerSettingsManager.getAppSettings(new ServerSettingsManager.SettingsLoadedCallback() {
            @Override
            public void onSettingsLoaded(AMZNSettingsResponse settings) {
                // Construct the callback and shared options that will be presented to the user.
                final MAPAccountManager accountManager = getMAPAccountManager();
                // The portal parameters are nested inside authOptions under the request-parameters
                // key. confirmCredentials and forceSignIn rebuild the same two-level bundle.
                final Bundle authPortalRequestParams = new Bundle();
                authPortalRequestParams.putString("openid.assoc_handle", "amzn_rapids_android_us");
                final Bundle authOptions = new Bundle();
                authOptions.putBundle("com.amazon.identity.ap.request.parameters", authPortalRequestParams);

                // Only show SignIn portal if we don't yet own a account for this app.
                if (TextUtils.isEmpty(accountManager.getAccount())) {
                    accountManager.registerAccountWithUI(activity, SigninOption.WebviewSignin,
                            authOptions, new Callback() {
                                @Override
                                public void onSuccess(final Bundle bundle) {
                                    // Prefers the account id property of the result bundle and
                                    // falls back to the authAccount entry when it is absent.
                                    String directedId = bundle.getString(
                                            "com.amazon.dcp.sso.property.account.acctId");
                                    if(directedId == null) {
                                        directedId = bundle.getString("authAccount");
                                    }

                                    MultipleAccountManager multipleAccountManager =
                                            new MultipleAccountManager(mContext.getBaseContext());

                                    // Maps the new account to this app's package name through
                                    // MultipleAccountManager before the user is loaded.
                                    // forceSignIn repeats the same mapping.
                                    multipleAccountManager.setAccountMappings(directedId,
                                            new MultipleAccountManager.
                                                    PackageMappingType(mContext.getPackageName()));

                                    mAccessTokenManager.clear();
                                    setCurrentUser(directedId, requestId, args);
                                }

                                @Override
                                public void onError(final Bundle bundle) {
                                    final int errorCode = bundle.getInt(
                                            "com.amazon.dcp.sso.ErrorCode", -1);
                                    // Every registration error yields the generic sign-in-failed
                                    // string for listeners. The portal's own error message goes
                                    // only to the log.
                                    mLoginLifecycleManager.handleLoginFailure(requestId, args,
                                            mContext.getString(R.string.error_sign_in_failed));
                                    Log.e(TAG, "Basic login error: " + bundle.getString(
                                            "com.amazon.dcp.sso.ErrorMessage"));
                                }
                            });
                } else {
                    // Reads the account a second time, and setCurrentUser starts immediately with
                    // no UI shown.
                    final String accountId = accountManager.getAccount();
                    setCurrentUser(accountId, requestId, args);
                }
            }

            @Override
            public void onError() {
                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                        mContext.getString(R.string.no_internet_connection));
            }

            @Override
            public void onNetworkError() {
                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                        mContext.getString(R.string.no_internet_connection));
            }
        });
    }

    /**
     * Verifies the credentials of a prior logged in user
     * @param activity The current activity
     * @param requestId The id of the request
     * @param args The arguments for the request
     */
    public void confirmCredentials(final Activity activity,
                                   final LoginListener.LoginRequestCode requestId, final Bundle args) {
        // Re-authenticates an already registered account. When no account is registered, it falls
        // back to the full login flow.
        mServerSettingsManager.getAppSettings(new ServerSettingsManager.SettingsLoadedCallback() {
            @Override
            public void onSettingsLoaded(AMZNSettingsResponse settings) {
                final MAPAccountManager accountManager = getMAPAccountManager();

                // If no account is registered with the application, do the basic authorize call.
                if (TextUtils.isEmpty(accountManager.getAccount())) {
                    // login fetches app settings again on its own, so this fallback runs two
                    // settings loads in sequence.
                    login(activity, requestId, args);
                } else {
                    final Bundle authPortalRequestParams = new Bundle();
                    authPortalRequestParams.putString("openid.assoc_handle", "amzn_rapids_android_us");
                    final Bundle authOptions = new Bundle();
                    authOptions.putBundle("com.amazon.identity.ap.request.parameters", authPortalRequestParams);
                    // Adds the registered account id to the options so the confirm-credentials
                    // webview targets that specific account.
                    authOptions.putString("com.amazon.dcp.sso.property.account.acctId", accountManager.getAccount());

                    accountManager.authenticateAccountWithUI(activity, SigninOption.WebviewConfirmCredentials,
                            authOptions, new Callback() {
                                @Override
                                public void onSuccess(final Bundle bundle) {
                                    // The directed id is re-read from the MAP account manager, not
                                    // from the result bundle, and token state is not cleared on
                                    // this path.
                                    setCurrentUser(getFireDirectedId(), requestId, args);
                                }

                                @Override
                                public void onError(final Bundle bundle) {
                                    final int errorCode = bundle.getInt("com.amazon.dcp.sso.ErrorCode", -1);

                                    // Any failure, whatever its code, reports the generic
                                    // sign-in-failed string to listeners, as in login.
                                    mLoginLifecycleManager.handleLoginFailure(requestId, args,
                                            mContext.getString(R.string.error_sign_in_failed));
                                    Log.e(TAG, "Basic login error: " + bundle.getString(
                                            "com.amazon.dcp.sso.ErrorMessage"));
                                }
                            });
                }
            }

            @Override
            public void onError() {
                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                        "Error loading app settings");
            }

            @Override
            public void onNetworkError() {
                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                        mContext.getString(R.string.no_internet_connection));
            }
        });
    }

    /**
     * Forces sign-in to a AMZN account, registered as a secondary account
     *
     * @param activity The activity this should be called from
     */
    public void forceSignIn(final Activity activity, final LoginListener.LoginRequestCode requestId,
                            final Bundle args) {
        // Unlike login, this flow always shows the sign-in UI, whether or not an account is
        // already registered.
        mServerSettingsManager.getAppSettings(new ServerSettingsManager.SettingsLoadedCallback() {
            @Override
            public void onSettingsLoaded(AMZNSettingsResponse settings) {
                // Construct the callback and shared options that will be presented to the user.
                final MAPAccountManager accountManager = getMAPAccountManager();
                final Bundle authPortalRequestParams = new Bundle();
                authPortalRequestParams.putString("openid.assoc_handle", "amzn_rapids_android_us");

                final Bundle authOptions = new Bundle();
                authOptions.putBundle("com.amazon.identity.ap.request.parameters", authPortalRequestParams);

                // Let users have another/different account.
                authOptions.putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true);

                // The AddAsSecondary option set just above asks for the new sign-in to be added
                // next to any existing account, so the UI is shown unconditionally.
                accountManager.registerAccountWithUI(activity, SigninOption.WebviewSignin,
                        authOptions, new Callback() {
                            @Override
                            public void onSuccess(final Bundle bundle) {
                                // Only the account id property is read here. There is no
                                // authAccount fallback as in login.
                                final String directedId = bundle.getString("com.amazon.dcp.sso.property.account.acctId");
                                MultipleAccountManager multipleAccountManager = new MultipleAccountManager(mContext.getBaseContext());
                                multipleAccountManager.setAccountMappings(directedId,
                                        new MultipleAccountManager.PackageMappingType(mContext.getPackageName()));
                                mAccessTokenManager.clear();
                                setCurrentUser(directedId, requestId, args);
                            }

                            @Override
                            public void onError(final Bundle bundle) {
                                final int errorCode = bundle.getInt("com.amazon.dcp.sso.ErrorCode", -1);
                                // The integer error code is compared with the ordinal of the enum
                                // constant. An already-existing account counts as success: its id
                                // comes from the error bundle, and then the same mapping, token
                                // clear and user load run as on success.
                                if (errorCode == MAPAccountManager.RegistrationError.ACCOUNT_ALREADY_EXISTS.ordinal()) {
                                    MultipleAccountManager multipleAccountManager =
                                            new MultipleAccountManager(mContext.getBaseContext());
                                    final String directedId = bundle.getString(
                                            "com.amazon.dcp.sso.property.account.acctId");
                                    multipleAccountManager.setAccountMappings(directedId,
                                            new MultipleAccountManager.
                                                    PackageMappingType(mContext.getPackageName()));

                                    mAccessTokenManager.clear();
                                    setCurrentUser(directedId, requestId, args);
                                } else if (errorCode == MAPAccountManager.RegistrationError.REGISTER_FAILED.ordinal()) {
                                    // A failed registration reports a null message, so listeners
                                    // get no user-facing text. Every other code falls to the else
                                    // branch with the generic sign-in-failed string.
                                    mLoginLifecycleManager.handleLoginFailure(requestId, args, null);
                                    Log.e(TAG, "Basic login error: " + bundle.getString(
                                            "com.amazon.dcp.sso.ErrorMessage"));
                                } else {
                                    mLoginLifecycleManager.handleLoginFailure(requestId, args,
                                            mContext.getString(R.string.error_sign_in_failed));
                                    Log.e(TAG, "Basic login error: " + bundle.getString(
                                            "com.amazon.dcp.sso.ErrorMessage"));
                                }
                            }
                        });
            }

            @Override
            public void onError() {
                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                        "Error loading app settings");
            }

            @Override
            public void onNetworkError() {
                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                        mContext.getString(R.string.no_internet_connection));
            }
        });
    }

    /**
     * Sets the current user for the application
     */
    private void setCurrentUser(final String directedId, final LoginListener.LoginRequestCode requestId,
                                final Bundle args) {
        // Tells the weblab manager the directed id before the user loads, so weblab state follows
        // the new user even if the user load later fails. This needs postInit to have run.
        mWeblabManager.updateDirectedId(directedId);
        // Two loads run in sequence: first the persistent user, then that user's profiles. Success
        // is reported only from profilesLoaded, after both finish.
        mCurrentUserModel.loadCurrentUser(directedId, new PersistentUserModel.UserLoadedCallback() {
            @Override
            public void onUserLoaded() {
                // Profiles are loaded by the model's getId value, read after the load, rather than
                // by the directed id passed in.
                mCurrentProfileManager.loadProfiles(mCurrentUserModel.getId(),
                        new ProfilesCache.ProfilesLoadedCallback() {
                            @Override
                            public void profilesLoaded() {
                                mLoginLifecycleManager.handleLoginSuccess(requestId, args);
                            }

                            @Override
                            public void onError() {
                                // A profile-load failure reports failure even though the user
                                // model has already loaded and the weblab id has been updated.
                                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                                        "Error loading profiles for user");
                            }

                            @Override
                            public void onNetworkError() {
                                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                                        mContext.getString(R.string.no_internet_connection));
                            }
                        });
            }

            @Override
            public void onError() {
                // Both user-load error callbacks stop the chain before profiles are requested.
                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                        "Error loading current user");
            }

            @Override
            public void onNetworkError() {
                mLoginLifecycleManager.handleLoginFailure(requestId, args,
                        mContext.getString(R.string.no_internet_connection));

            }
        });
    }

    /**
     * Sets the user's current profile id and loads up the caches associated with
     * the current user
     *
     * @param profileId The profile id
     * @param callback The callback for the progress cache being finished
     */
    public void setCurrentProfile(final String profileId, final UserStoryProgressCache.StoryProgressCallback callback) {
        // Profile state is wiped before the id is checked, so an empty id still leaves all
        // in-memory profile and story data cleared.
        clearProfileData();
        if (TextUtils.isEmpty(profileId)) {
            Log.e(TAG, "Setting Empty profileId");
            // An empty or null id reports onProgressCached right away, so the caller continues as
            // if caching finished, with no profile selected.
            callback.onProgressCached();
        } else {
            // The caches are re-pointed only after the profile manager confirms the switch. Errors
            // are forwarded unchanged to the caller's callback.
            mCurrentProfileManager.setCurrentProfile(profileId, new CurrentProfileManager.ProfileSetCallback() {
                @Override
                public void onProfileSet() {
                    // Only the story cache manager receives the caller's callback, so completion
                    // reflects story progress caching alone.
                    mStoryCacheManager.setProfileId(profileId, callback);
                    // The collection cache gets the profile id with no callback, so its loading is
                    // not waited for.
                    mCollectionCacheManager.setProfileId(profileId);
                }

                @Override
                public void onError() {
                    callback.onError();
                }

                @Override
                public void onNetworkError() {
                    callback.onNetworkError();
                }
            });
        }
    }

    public String getFireDirectedId() {
        // Returns the account registered with the MAP account manager, which may be null or empty
        // when none exists. confirmCredentials uses it as the directed id after re-authentication.
        return getMAPAccountManager().getAccount();
    }

    private MAPAccountManager getMAPAccountManager(){
        // A fresh MAPAccountManager is built on each call rather than cached in a field.
        return new MAPAccountManager(mContext);
    }

    /**
     * Clears all information related to the current user and deletes items from their profiles
     * Also clears the bitmap cache on disk
     */
    public void logout(Callback callback) {
        // Deregistration is asynchronous and reports through the caller's callback. The local
        // cleanup below runs immediately, without waiting for it.
        MAPAccountManager accountManager = getMAPAccountManager();
        accountManager.deregisterAccount(mCurrentUserModel.getDirectedId(), callback);
        // Keyed by the model's directed id. The model is cleared last because this line and the
        // deregistration above both read that id first.
        mUserSettingsManager.clear(mCurrentUserModel.getDirectedId());
        // Wipes on-disk bitmaps, then in-memory profile state, then the profile cache, and finally
        // the persistent user, which makes isUserLoggedIn depend on what the model's clear
        // removes.
        clearCaches();
        clearProfileData();
        mCurrentProfileManager.clearProfileCache();
        mCurrentUserModel.clear();
    }

    /**
     * Clears the bitmap cache from disk
     */
    public void clearCaches() {
        // Only the bitmap disk cache is cleared here. It is called from logout and is public for
        // other callers.
        BitmapCache.clearDiskCache(mContext);
    }

    /**
     * Clears the user's current profile story and download data, not
     * wiping persistent db data
     */
    public void clearProfileData() {
        // Resets the in-memory current story first, then profile data, story profile data, the
        // story cache and the collection cache. Persistent database data is left untouched, as the
        // method comment states.
        mCurrentStoryManager.clearCurrentStoryData();
        mCurrentProfileManager.clearProfileData();
        mStoryCacheManager.clearProfileData();
        mStoryCacheManager.clearStoryCache();
        mCollectionCacheManager.clearCollectionCache();
    }


}
