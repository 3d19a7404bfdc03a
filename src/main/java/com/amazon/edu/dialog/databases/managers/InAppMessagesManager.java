/*
 * Fetches the in-app messages for a profile through the Retrofit interface taken from the API
 * object at construction, passing the list to an InAppMessagesLoadedCallback. Each request ends in
 * one callback method: onInAppMessagesLoaded with the data, onError when the response has no body
 * or no data, or onNetworkError when Retrofit reports a failure.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;
import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.inappmessages.AMZNInAppMessage;
import com.amazon.edu.dialog.network.v2.inappmessages.AMZNInAppMessagesInterface;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InAppMessagesManager extends BaseManager {
    // Tag for debug.
    private static final String TAG = "InAppMessagesManager";

    // Properties.
    private final AMZNInAppMessagesInterface mInAppMessagesInterface;

    /**
     * Constructor.
     */
    public InAppMessagesManager(Context context, AMZNApiInterface api) {
        super(context);
        this.mInAppMessagesInterface = api.getInAppMessagesInterface();
    }

    /** InAppMessages Callback to handle results from Api call. */
    public interface InAppMessagesLoadedCallback extends CacheCallback {
        void onInAppMessagesLoaded(List<AMZNInAppMessage> inAppMessages);
    }

    /**
     * Api call to get list of InAppMessages.
     */
    public void getInAppMessages(String profileId,
                                 final InAppMessagesLoadedCallback inAppMessagesLoadedCallback) {
        // The request carries only the profile id and the flag false. Because it is enqueued, the
        // method returns immediately and Retrofit on Android calls back on the main thread by
        // default.
        this.mInAppMessagesInterface.getInAppMessages(profileId, false).enqueue(
                new Callback<AMZNResponse<List<AMZNInAppMessage>>>() {
            @Override
            public void onResponse(Call<AMZNResponse<List<AMZNInAppMessage>>> call,
                                   Response<AMZNResponse<List<AMZNInAppMessage>>> response) {
                // A non-2xx response has a null body in Retrofit, so server error statuses end up
                // in onError rather than onNetworkError.
                if (response.body() == null || response.body().data == null) {
                    Log.e(TAG, "Null AMZNInAppMessages");
                    inAppMessagesLoadedCallback.onError();
                    return;
                }

                inAppMessagesLoadedCallback.onInAppMessagesLoaded(response.body().data);
            }

            @Override
            public void onFailure(Call<AMZNResponse<List<AMZNInAppMessage>>> call, Throwable t) {
                // Both I/O failures and body conversion errors arrive here, and each is passed on
                // as onNetworkError.
                Log.e(TAG, "Get InAppMessagges failure" + t);
                inAppMessagesLoadedCallback.onNetworkError();
            }
        });
    }
}
