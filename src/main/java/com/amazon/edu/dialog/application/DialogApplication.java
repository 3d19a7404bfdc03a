/*
 * Sets up the app's shared objects once and hands them to screens through getters, and offers
 * static analytics helpers that only write log lines. onCreate works in a fixed order: it records
 * the instance and starts the APP_STARTED timer, then initialises Utils and the typefaces. It then
 * builds one AMZNApiInterface and passes it to the managers, after which the UserManager's
 * postInit supplies the access token manager. Last come the audio controllers and the video proxy
 * cache. Analytics timers live in a static map keyed by tag and guarded by that map's lock.
 * Typefaces loaded from assets are cached per path.
 */
package com.amazon.edu.dialog.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.application.state.KeyboardManager;
import com.amazon.edu.dialog.audio.AudioCache;
import com.amazon.edu.dialog.audio.PollyAudioController;
import com.amazon.edu.dialog.audio.SimpleAudioController;
import com.amazon.edu.dialog.audio.TextToSpeechController;
import com.amazon.edu.dialog.bitmaps.BitmapRepresentativeColorCache;
import com.amazon.edu.dialog.databases.managers.AccessTokenManager;
import com.amazon.edu.dialog.databases.managers.ParentDashboardManager;
import com.amazon.edu.dialog.databases.managers.ServerSettingsManager;
import com.amazon.edu.dialog.databases.persistent.InAppNotificationCache;
import com.amazon.edu.dialog.databases.persistent.PersistentAppStateModel;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.notifications.GoogleNotificationInterface;
import com.amazon.edu.dialog.user.UserManager;
import com.amazon.edu.dialog.utils.Utils;
import com.amazon.edu.dialog.widgets.EmberTypeface;
import com.danikula.videocache.HttpProxyCacheServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The application: creates the managers the screens share and reports analytics
 */
public class DialogApplication extends Application {

    private static final String TAG = "DialogApplication";
    /**
     * Logcat tag of every line the static analytics helpers write; other application logs use TAG.
     */
    private static final String ANALYTICS_TAG = "Analytics";

    /**
     * Set only in onCreate and never cleared; isDebug reads it, so isDebug must not be called
     * before the application has been created.
     */
    private static DialogApplication sInstance;
    /**
     * Created when the class loads, and given this application as its context early in onCreate.
     */
    private static final Utils sUtils = new Utils();

    /** Running analytics timers: start time (elapsed ms) and the attributes given at the start */
    private static final Map<AnalyticsTag, AnalyticsTimer> sAnalyticsTimers = new HashMap<>();

    /**
     * Typefaces already read from assets, keyed by asset path; only touched under its own lock in
     * getCustomTypeface.
     */
    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    /**
     * Volatile because the token source reads it on whatever thread runs a request, while onCreate
     * writes it once on the main thread after postInit; it is null until then.
     */
    private volatile AccessTokenManager mAccessTokenManager;
    private UserManager mUserManager;
    private ServerSettingsManager mServerSettingsManager;
    private ParentDashboardManager mParentDashboardManager;
    private PersistentAppStateModel mAppStateModel;
    private KeyboardManager mKeyboardManager;
    private BitmapRepresentativeColorCache mBitmapRepresentativeColorCache;
    private InAppNotificationCache mInAppNotificationCache;
    private PollyAudioController mPollyAudioController;
    private SimpleAudioController mSimpleAudioController;
    private HttpProxyCacheServer mVideoProxyCache;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Started before any other setup work, so a later stopAndReportAnalyticsTimer for this tag
        // counts all of it.
        startAnalyticsTimer(AnalyticsTag.APP_STARTED);
        sUtils.init(this);
        // Every EmberTypeface constant gets the context here, before any screen can use one.
        for (EmberTypeface typeface : EmberTypeface.values()) {
            typeface.init(this);
        }

        // The token source is created before any token manager exists, so it reads the field on
        // each request instead of capturing a value now.
        AMZNApiInterface api = new AMZNApiInterface(this, new AMZNApiInterface.AccessTokenSource() {
            @Override
            public String getAccessToken() {
                // The volatile field is read once into a local so that the null check and the call
                // use the same reference.
                AccessTokenManager accessTokenManager = mAccessTokenManager;
                // This is null before postInit has run, and AMZNApiInterface then sends the
                // request without the token header.
                return accessTokenManager == null ? null : accessTokenManager.getCurrentAccessToken();
            }
        });

        // Every manager shares the one API object; ServerSettingsManager must exist before
        // UserManager, which takes it as an argument.
        mServerSettingsManager = new ServerSettingsManager(this, api);
        mParentDashboardManager = new ParentDashboardManager(this, api);
        mAppStateModel = new PersistentAppStateModel(this);
        mKeyboardManager = new KeyboardManager(this);
        mBitmapRepresentativeColorCache = new BitmapRepresentativeColorCache(this);
        mInAppNotificationCache = new InAppNotificationCache(this);
        mUserManager = new UserManager(this, mServerSettingsManager, api, new GoogleNotificationInterface(),
                new AudioCache(this));
        // Requests carry an access token only after this assignment.
        mAccessTokenManager = mUserManager.postInit();

        // The text-to-speech singleton and both audio controllers are all set up for US English.
        TextToSpeechController.getInstance().init(this, Locale.US);
        mPollyAudioController = new PollyAudioController();
        mPollyAudioController.init(this, Locale.US);
        mSimpleAudioController = new SimpleAudioController();
        mSimpleAudioController.init(this, Locale.US);

        mVideoProxyCache = new HttpProxyCacheServer(this);
        Log.i(TAG, "Application created");
    }

    public static Utils getUtils() {
        return sUtils;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the installed package's flags.
     */
    public static boolean isDebug() {
        return (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Writes one line: the tag, then the attributes in brackets as key=value pairs. For example,
     * one attribute gives "<tag> [source=home]", and none gives "<tag> []".
     */
    public static void logAnalytics(AnalyticsTag tag, AnalyticsAttribute... attributes) {
        Log.i(ANALYTICS_TAG, tag + " " + Arrays.toString(attributes));
    }

    /**
     * Starting a tag that is already running replaces its timer, so the earlier start time and
     * attributes are lost.
     */
    public static void startAnalyticsTimer(AnalyticsTag tag, AnalyticsAttribute... attributes) {
        synchronized (sAnalyticsTimers) {
            sAnalyticsTimers.put(tag, new AnalyticsTimer(SystemClock.elapsedRealtime(), attributes));
        }
    }

    /**
     * Removes the timer under the lock and logs outside it. A tag with no running timer, or one
     * already stopped, only logs a warning.
     */
    public static void stopAndReportAnalyticsTimer(AnalyticsTag tag, AnalyticsAttribute... attributes) {
        AnalyticsTimer timer;
        synchronized (sAnalyticsTimers) {
            timer = sAnalyticsTimers.remove(tag);
        }
        if (timer == null) {
            Log.w(ANALYTICS_TAG, "No timer running for " + tag);
            return;
        }
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes. For
        // example, a start at 10000 and a stop at 12500 log duration=2500ms, after the start
        // attributes and then these ones.
        long duration = SystemClock.elapsedRealtime() - timer.mStartMillis;
        Log.i(ANALYTICS_TAG, tag + " " + Arrays.toString(timer.mAttributes) + " " + Arrays.toString(attributes)
                + " duration=" + duration + "ms");
    }

    /**
     * The pause and resume helpers only log their source; no running timer is paused or changed.
     */
    public static void pauseAnalytics(String source) {
        Log.i(ANALYTICS_TAG, "Session paused by " + source);
    }

    public static void resumeAnalytics(String source) {
        Log.i(ANALYTICS_TAG, "Session resumed by " + source);
    }

    public UserManager getUserManager() {
        return mUserManager;
    }

    public PersistentAppStateModel getAppStateModel() {
        return mAppStateModel;
    }

    public ParentDashboardManager getParentDashboardManager() {
        return mParentDashboardManager;
    }

    public KeyboardManager getKeyboardManager() {
        return mKeyboardManager;
    }

    public ServerSettingsManager getServerSettingsManager() {
        return mServerSettingsManager;
    }

    public BitmapRepresentativeColorCache getBitmapRepresentativeColorCache() {
        return mBitmapRepresentativeColorCache;
    }

    public InAppNotificationCache getInAppNotficationCache() {
        return mInAppNotificationCache;
    }

    /**
     * Looked up from the system on every call rather than kept in a field.
     */
    public AccessibilityManager getAccessibilityManager() {
        return (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Returns the shared singleton initialised in onCreate, not a field of this class.
     */
    public TextToSpeechController getTextToSpeechController() {
        return TextToSpeechController.getInstance();
    }

    public PollyAudioController getPollyAudioController() {
        return mPollyAudioController;
    }

    public SimpleAudioController getSimpleAudioController() {
        return mSimpleAudioController;
    }

    public HttpProxyCacheServer getVideoProxyCache() {
        return mVideoProxyCache;
    }

    /**
     * @param assetPath path of the font file under assets, e.g. "fonts/OpenDyslexic-Regular.otf"
     */
    public Typeface getCustomTypeface(String assetPath) {
        // The lock covers both the lookup and the creation, so two threads asking for the same
        // path at once get one instance and the asset is read once.
        synchronized (mTypefaces) {
            Typeface typeface = mTypefaces.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(getAssets(), assetPath);
                mTypefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /**
     * A running timer: the elapsedRealtime value at the start and the attributes passed to
     * startAnalyticsTimer, both printed when the timer is stopped.
     */
    private static class AnalyticsTimer {
        final long mStartMillis;
        final AnalyticsAttribute[] mAttributes;

        AnalyticsTimer(long startMillis, AnalyticsAttribute[] attributes) {
            mStartMillis = startMillis;
            mAttributes = attributes;
        }
    }
}
