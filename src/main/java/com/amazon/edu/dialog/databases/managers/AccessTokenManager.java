/*
 * Supplies an access token for the current user, reusing a cached token for up to ten minutes and
 * otherwise fetching a new one from the token management service. getCurrentAccessToken builds a
 * listener whose value is read back from the cache, runs the staleness check, and returns the
 * listener's result. The check either signals the listener at once or starts an asynchronous
 * reload that writes the cache first and signals afterwards.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.base.BlockingListener;
import com.amazon.edu.dialog.databases.persistent.AccessTokenCache;
import com.amazon.edu.dialog.databases.persistent.PersistentUserModel;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

public class AccessTokenManager extends BaseManager {

    private static final String TAG = "AccessTokenManager";

    private static final long SECONDS_IN_MINUTE = 60;
    private static final long MINUTES_TO_TIMEOUT = 10;
    private static final long MILLIS_IN_SECOND  = 1000;
    /**
     * Ten minutes: 60 * 10 * 1000 = 600,000 ms.
     */
    private static final long TIMEOUT_MILLIS = SECONDS_IN_MINUTE * MINUTES_TO_TIMEOUT * MILLIS_IN_SECOND;
    private final String mTokenKey;
    private final AccessTokenCache mCache;
    private final TokenManagement mTokenManagement;
    private final PersistentUserModel mCurrentUser;

    public AccessTokenManager(
            Context applicationContext,
            PersistentUserModel currentUser) {
        super(applicationContext);
        mCurrentUser = currentUser;
        mCache = new AccessTokenCache(applicationContext);
        mTokenManagement = new TokenManagement(applicationContext);
        mTokenKey = TokenKeys.getAccessTokenKeyForPackage(applicationContext.getPackageName());
    }

    public void clear() {
        mCache.clear();
    }

    public String getCurrentAccessToken() {
        // Locking on the class rather than the instance covers every instance, so two threads
        // cannot both find a stale token and reload it at the same time.
        synchronized (AccessTokenManager.class) {
            BlockingListener<String> refresher = buildBlockingListener();
            checkIfTokenNeedsReload(mCurrentUser.getDirectedId(), refresher);
            return refresher.get();
        }
    }

    private BlockingListener<String> buildBlockingListener() {
        return new BlockingListener<String>() {
            @Override
            protected String getValue() {
                // The listener reads the cache, not the reload bundle, so any path that signals
                // onDataSaved must store the token first.
                return mCache.getAccessToken();
            }
        };
    }

    private void checkIfTokenNeedsReload(String directedId, BlockingListener<String> callback) {
        // Without a directed ID no token can be requested, so the listener gets an error and the
        // cache is not consulted.
        if (TextUtils.isEmpty(directedId)) {
            Log.e(TAG, "Directed ID is null or empty");
            callback.onError();
            return;
        }

        String savedAccessToken = mCache.getAccessToken();
        if (TextUtils.isEmpty(savedAccessToken)) {
            reloadToken(directedId, callback);
            return;
        }

        long currentTime = System.currentTimeMillis();
        long lastSetTimeStamp = mCache.getTimestamp();

        // The cached token is reused until it is TIMEOUT_MILLIS old
        if (lastSetTimeStamp + TIMEOUT_MILLIS <= currentTime) {
            // Example: a token stored at 1,000,000 ms and a current time of 1,600,000 ms give
            // 1,600,000 <= 1,600,000, so the token is reloaded exactly at the ten-minute mark; at
            // 1,599,999 the cached one is kept.
            reloadToken(directedId, callback);
        } else {
            callback.onDataSaved();
        }
    }

    private void reloadToken(String directedId, BlockingListener<String> callback) {
        Log.i(TAG, "Reloading access token");

        // When offline, the cache is left as it is and the listener gets onNetworkError instead of
        // a request being made.
        if (!isNetworkConnected()) {
            callback.onNetworkError();
            return;
        }

        mTokenManagement.getToken(directedId, mTokenKey, null, new Callback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // If the bundle lacks this key, the cache stores null, which the next check treats
                // as empty and reloads.
                String accessToken = bundle.getString("value_key");

                mCache.setAccessToken(accessToken);
                // The timestamp is taken on success, so the ten-minute window starts when the
                // token arrived.
                mCache.setTimestamp(System.currentTimeMillis());

                callback.onDataSaved();
            }

            @Override
            public void onError(Bundle bundle) {
                int errorCode = bundle.getInt("com.amazon.dcp.sso.ErrorCode");
                String errorStr = bundle.getString("com.amazon.dcp.sso.ErrorMessage");

                Log.e(TAG, "Error reloading token: " + errorCode + " - " + errorStr);
                callback.onError();
            }
        });
    }
}
