/*
 * Wraps an A/B testing client. The constructor gives it a private working folder, the production
 * endpoint, every Weblabs entry with default treatment "C", and a session id kept on the device.
 * updateSynchronous runs the client's blocking update on an AsyncTask and reports success or
 * failure to registered listeners; an outcome no listener accepts is kept as the one pending
 * result and replayed to each new listener until one accepts it. getTreatment reads a treatment,
 * records a trigger and logs it to analytics. updateDirectedId switches the client's identity and
 * starts an asynchronous update.
 */
package com.amazon.edu.dialog.application.weblab;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.databases.persistent.BasePersistentData;
import com.amazon.weblab.mobile.IMobileWeblab;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.IMobileWeblabTreatmentAndTriggerResult;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class WebLabManager {

    private static final String TAG = "WebLabManager";

    /**
     * A HashSet, so duplicate registrations collapse and the order of callbacks is unspecified.
     */
    private final Set<WeblabLifecycleListener> mListeners = new HashSet<>();

    /**
     * Non-null means an unaccepted sync outcome is waiting, and mPendingResult says whether it was
     * a success or a failure.
     */
    private WeblabLifecycleListener.WeblabRequestCode mPendingRequestCode = null;
    private Bundle mPendingArgs;
    private boolean mPendingResult;

    private final IMobileWeblabClient mWeblabClient;

    /**
     * Each constant holds the experiment name passed to the client; analytics logs the constant's
     * name() instead.
     */
    public enum Weblabs {
        SIGNUP("SIGNUP_94378"),
        LAUNCHER_VIDEO("RAPIDS_94888"),
        PERSISTENT_MENU("RAPIDS_99748"),
        PROFILE_INTERSTITIAL_MENU("RAPIDS_101547"),
        PARENT_DASHBOARD("PARENT_DASHBOARD_ANDROID_112935"),
        RAPIDS_FREE("RAPIDS_ANDROID_158670");

        final String mWeblab;

        Weblabs(String weblab) {
            this.mWeblab = weblab;
        }
    }

    public WebLabManager(Context context) {
        // getDir creates the folder if it is missing; the client uses it as its working folder.
        File workingFolder = context.getApplicationContext().getDir("weblab", Context.MODE_PRIVATE);

        // Create MobileWeblab Configuration Objects
        MobileWeblabRuntimeConfiguration runtimeConfiguration = new MobileWeblabRuntimeConfiguration(workingFolder.getAbsolutePath());
        runtimeConfiguration.setEndpoint(MobileWeblabServiceEndpoint.PROD);
        // Asks the client to fetch treatments when it initialises, in addition to explicit update
        // calls.
        runtimeConfiguration.setUpdateAtInitEnabled(true);

        // The API level number, for example 30, is reported as the OS version string "30".
        String osVersion = Integer.toString(Build.VERSION.SDK_INT);
        MobileWeblabClientAttributes clientAttributes = new MobileWeblabClientAttributes("Main", "RapidsAndroid", "1.0", MobileWeblabOS.ANDROID, osVersion);
        // Adding a constant to Weblabs is enough to register it here with the default treatment.
        for (Weblabs weblab : Weblabs.values()) {
            clientAttributes.addWeblab(weblab.mWeblab, "C"); //Set the default treatment initially all to "Control" in the event of an error
        }

        // The same id is reused across launches because PersistentSessionIDModel stores it on
        // first use.
        String sessionCustomerId = new PersistentSessionIDModel(context).getSessionKey();

        // Create MobileWeblabClient.
        mWeblabClient = MobileWeblabClientFactory.createMobileWeblabClient(clientAttributes,
                runtimeConfiguration,
                sessionCustomerId,
                "ATVPDKIKX0DER",
                null,
                context.getApplicationContext());
    }

    public void registerWeblabLifecycleListener(WeblabLifecycleListener listener) {
        mListeners.add(listener);
        checkPending(listener);
    }

    public void deregisterWeblabLifecycleListener(WeblabLifecycleListener listener) {
        mListeners.remove(listener);
    }

    private void savePending(WeblabLifecycleListener.WeblabRequestCode requestCode, Bundle args, boolean result) {
        this.mPendingRequestCode = requestCode;
        this.mPendingArgs = args;
        this.mPendingResult = result;
    }

    private void checkPending(WeblabLifecycleListener listener) {
        if (mPendingRequestCode != null) {
            boolean handled;
            if (mPendingResult) {
                handled = listener.weblabSyncSuccess(mPendingRequestCode, mPendingArgs);
            }
            else {
                handled = listener.weblabSyncFailure(mPendingRequestCode, mPendingArgs);
            }

            // Only the request code is reset, which is enough because checkPending tests nothing
            // else.
            if (handled) {
                mPendingRequestCode = null;
            }
        }
    }

    public void updateSynchronous(final WeblabLifecycleListener.WeblabRequestCode requestCode, final Bundle args) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Boolean result;
                try {
                    result = mWeblabClient.update(); //this is synchronous
                } catch (MobileWeblabException e) {
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                boolean handled = false;
                if (result) {
                    for (WeblabLifecycleListener listener : mListeners) {
                        handled |= listener.weblabSyncSuccess(requestCode, args);
                    }
                }
                else {
                    for (WeblabLifecycleListener listener : mListeners) {
                        handled |= listener.weblabSyncFailure(requestCode, args);
                    }
                }

                // Success and failure are both stored; a later registration replays the outcome
                // through the matching callback.
                if (!handled) {
                    savePending(requestCode, args, result);
                }
            }

        }.execute();
    }

    public void updateDirectedId(String directedId) {
        // The new id is set before the update so that the treatments fetched belong to that
        // identity.
        mWeblabClient.setDirectedId(directedId);
        mWeblabClient.updateAsync();
    }

    public String getTreatment(Weblabs weblab) {
        IMobileWeblab mobileWeblab = mWeblabClient.getWeblab(weblab.mWeblab);
        // Each call also records a trigger with the client, and each call adds one analytics event
        // below.
        IMobileWeblabTreatmentAndTriggerResult treatmentAndTriggerResult = mobileWeblab.getTreatmentAndRecordTrigger();
        String treatment = treatmentAndTriggerResult.getTreatment();

        Log.i(TAG, "Weblab [" + weblab.mWeblab + "] has treatment [" + treatment + "]");
        DialogApplication.logAnalytics(AnalyticsTag.AB_TEST,
                new AnalyticsAttribute("weblab", weblab.name()),
                new AnalyticsAttribute("treatment", treatment));

        return treatment;
    }

    /**
     * Stores the session id through BasePersistentData under the UUID data type.
     */
    private class PersistentSessionIDModel extends BasePersistentData {

        private static final String SESSION_KEY = "SESSION_KEY";

        public PersistentSessionIDModel(Context context) {
            super(context, PersistentDataType.UUID);
        }

        public String getSessionKey() {
            String sessionKey = getString(SESSION_KEY);
            // An empty stored value is treated as absent: the hash of a random UUID string is made
            // non-negative and stored as decimal text, so a hash of -123456 becomes "123456".
            if ("".equals(sessionKey)) {
                sessionKey = Integer.toString(Math.abs(UUID.randomUUID().toString().hashCode()));
                writeString(SESSION_KEY, sessionKey);
            }
            // if sessionKey empty -> generate and persist
            // else return

            return sessionKey;
        }
    }
}
