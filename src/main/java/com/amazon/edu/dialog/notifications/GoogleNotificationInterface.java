/*
 * Fetches the Firebase instance ID token off the main thread and hands it to the caller's
 * callback. An AsyncTask reads the token in the background and logs any failure with its stack
 * trace instead of rethrowing it. onPostExecute then passes the token on, so the callback receives
 * null whenever retrieval threw. The context argument is not used.
 */
package com.amazon.edu.dialog.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.edu.dialog.application.notifications.NotificationInterface;
import com.google.firebase.iid.FirebaseInstanceId;

public class GoogleNotificationInterface implements NotificationInterface {

    private static final String TAG = "GoogleNotificationIface";

    @Override
    public void getToken(Context context, final TokenCallback callback) {

        // onPostExecute runs on the main thread, so tokenLoaded is always called there, including
        // after a failure.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String token = null;

                try {
                    final FirebaseInstanceId firebaseInstance = FirebaseInstanceId.getInstance();
                    token = firebaseInstance.getToken();
                    Log.d(TAG, "Got Firebase token " + token);
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    Log.e(TAG, e.getClass().getSimpleName());

                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    for (StackTraceElement element : stackTraceElements) {
                        Log.e(TAG, element.toString());
                    }
                } catch (Error e) {
                    Log.e(TAG, "CAUGHT ERROR: " + e.getClass().getSimpleName());
                    Log.e(TAG, String.valueOf(e.getMessage()));

                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    for (StackTraceElement element : stackTraceElements) {
                        Log.e(TAG, element.toString());
                    }

                }

                // Still null here if either catch block ran.
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                callback.tokenLoaded(token);
            }
        }.execute();

    }
}
