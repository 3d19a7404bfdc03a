/*
 * Fetches a profile's events through the Retrofit events interface taken from the API object at
 * construction, then hands the list to an EventsLoadedCallback. Each request ends in one callback
 * method: onEventsLoaded with the data, onError for a missing body or data, or onNetworkError for
 * a failed call.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;
import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.events.AMZNEvent;
import com.amazon.edu.dialog.network.v2.events.AMZNEventsInterface;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventsManager extends BaseManager {
    // Tag for debug.
    private static final String TAG = "EventsManager";

    // Properties.
    private final AMZNEventsInterface mEventsInterface;

    /**
     * Constructor.
     */
    public EventsManager(Context context, AMZNApiInterface api) {
        super(context);
        this.mEventsInterface = api.getEventsInterface();
    }

    /** Events Callback to handle results from Api call. */
    public interface EventsLoadedCallback extends CacheCallback {
        void onEventsLoaded(List<AMZNEvent> events);
    }

    /**
     * Api call to get list of Events.
     */
    public void getEvents(String profileId, final EventsLoadedCallback eventsCallback) {
        // The call is enqueued, so this method returns at once. Retrofit on Android delivers the
        // callbacks on the main thread by default.
        this.mEventsInterface.getEvents(profileId, false).enqueue(new Callback<AMZNResponse<List<AMZNEvent>>>() {
            @Override
            public void onResponse(Call<AMZNResponse<List<AMZNEvent>>> call, Response<AMZNResponse<List<AMZNEvent>>> response) {
                // Retrofit gives a null body for non-2xx responses, so server error statuses are
                // reported through onError, not onNetworkError.
                if (response.body() == null || response.body().data == null) {
                    Log.e(TAG, "Null AMZNEvents");
                    eventsCallback.onError();
                    return;
                }

                eventsCallback.onEventsLoaded(response.body().data);
            }

            @Override
            public void onFailure(Call<AMZNResponse<List<AMZNEvent>>> call, Throwable t) {
                // onFailure covers I/O problems and body conversion errors, and both are reported
                // as onNetworkError.
                Log.e(TAG, "Get Events failure: " + t);
                eventsCallback.onNetworkError();
            }
        });
    }
}
