/*
 * Answers subscription status queries for a directed id, serving from a
 * PersistentSubscriptionModel while the stored entry belongs to the same id and its expiry time is
 * still ahead. Otherwise it fetches from the subscription service: the stored entry is cleared,
 * and on a good response the id, preview end date and status are stored before the internal
 * callback fires. The public callback is then answered from the stored values, so cached and fresh
 * answers take the same path. Status strings are mapped onto SubscriptionStatus by upper-casing
 * them.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.base.ManagerCallback;
import com.amazon.edu.dialog.databases.persistent.PersistentSubscriptionModel;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.subscription.AMZNSubscriptionInterface;
import com.amazon.edu.dialog.network.v2.subscription.AMZNSubscriptionStatusResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionManager extends BaseManager {
    private static final String TAG = "SubscriptionManager";

    private final PersistentSubscriptionModel mPersistentSubscriptionModel;
    private final AMZNSubscriptionInterface mSubscriptionInterface;

    public SubscriptionManager(Context context, AMZNSubscriptionInterface subscriptionInterface) {
        super(context);
        mPersistentSubscriptionModel = new PersistentSubscriptionModel(context);
        mSubscriptionInterface = subscriptionInterface;
    }

    public void getSubscriptionStatus(final String directedId, final SubscriptionCallback callback) {
        String expires = mPersistentSubscriptionModel.getExpires();
        // A cache hit needs the same id and the stored expiry, read as epoch milliseconds, to be
        // later than now. An empty expiry counts as 0, which is never later than the current time,
        // so the fetch runs.
        if (mPersistentSubscriptionModel.getDirectedId().equals(directedId)
                && (!TextUtils.isEmpty(expires) ? Long.valueOf(expires) : 0) > System.currentTimeMillis()) {
            callback.onSubscriptionResponse(new SubscriptionModel(
                    mPersistentSubscriptionModel.getStatus(),
                    mPersistentSubscriptionModel.getExpires()));
            return;
        }

        // On success the answer is built from the persistent model rather than from the server
        // response.
        cacheSubscriptionStatus(directedId, new ManagerCallback() {
            @Override
            public void onDataSaved() {
                callback.onSubscriptionResponse(new SubscriptionModel(
                        mPersistentSubscriptionModel.getStatus(),
                        mPersistentSubscriptionModel.getExpires()));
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

    private void cacheSubscriptionStatus(final String directedId, final ManagerCallback callback) {
        // When offline the stored entry is left as it is and a network error is reported.
        if (!isNetworkConnected()) {
            callback.onNetworkError();
            return;
        }

        // Cleared before the request, so a failed or empty response leaves nothing stored and the
        // next query fetches again.
        mPersistentSubscriptionModel.clear();

        mSubscriptionInterface.getSubscriptionStatus(directedId)
                .enqueue(new Callback<AMZNResponse<AMZNSubscriptionStatusResponse>>() {
                    @Override
                    public void onResponse(Call<AMZNResponse<AMZNSubscriptionStatusResponse>> call,
                                           Response<AMZNResponse<AMZNSubscriptionStatusResponse>> response) {
                        if (response.body() == null) {
                            Log.e(TAG, "Null body for SubscriptionStatus");
                            callback.onError();
                        } else if (response.body().data == null) {
                            Log.e(TAG, "Null data in SubscriptionStatus");
                            // printError is called on the body before the error is reported.
                            response.body().printError();
                            callback.onError();
                        } else {
                            AMZNSubscriptionStatusResponse.SubscriptionStatus subscriptionStatus
                                    = response.body().data.subscriptionStatus;

                            mPersistentSubscriptionModel.setDirectedId(directedId);
                            // previewEndDate is stored as the expiry that getSubscriptionStatus
                            // compares with System.currentTimeMillis.
                            mPersistentSubscriptionModel.setExpires(subscriptionStatus.previewEndDate);
                            mPersistentSubscriptionModel.setStatus(subscriptionStatus.status);
                            callback.onDataSaved();
                        }
                    }

                    @Override
                    public void onFailure(Call<AMZNResponse<AMZNSubscriptionStatusResponse>> call,
                                           Throwable throwable) {
                        // On failure the model stays cleared from the earlier clear call.
                        callback.onNetworkError();
                    }
                });
    }

    /**
     * Inner class with a private constructor, so only the manager creates these.
     */
    public class SubscriptionModel {
        private SubscriptionModel(String status, String previewEndDate) {
            // The status is upper-cased before the enum lookup, so "active" becomes ACTIVE; a
            // string matching no constant makes valueOf throw IllegalArgumentException.
            this.status = SubscriptionStatus.valueOf(status.toUpperCase());
            this.previewEndDate = previewEndDate;
        }

        public final SubscriptionStatus status;
        public final String previewEndDate;
    }

    public enum SubscriptionStatus {
        ACTIVE,
        NONE,
        CANCELLED,
        EXPIRED,
        PREVIEW
    }

    public interface SubscriptionCallback extends CacheCallback {
        void onSubscriptionResponse(SubscriptionModel subscription);
    }
}
