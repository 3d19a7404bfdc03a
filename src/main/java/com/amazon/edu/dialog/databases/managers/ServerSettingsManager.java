/*
 * Fetches app settings and the genre list from the server through Retrofit interfaces taken from
 * AMZNApiInterface, and keeps the last received settings in a PersistentServerSettingsModel. Both
 * fetch methods check connectivity first and report onNetworkError without making a request when
 * offline. Otherwise the request is enqueued and its outcome mapped to the callback: a missing
 * body or data gives onError, and a transport failure gives onNetworkError. Settings are written
 * to the persistent model only after a response passes the null checks, and
 * getCachedServerSettings exposes that model for reads that need no network.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;
import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.persistent.PersistentServerSettingsModel;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.genres.AMZNGenreInterface;
import com.amazon.edu.dialog.network.v2.genres.AMZNGenreResponse;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsInterface;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerSettingsManager extends BaseManager {
    private static final String TAG = "ServerSettingsManager";

    private final AMZNSettingsInterface mSettingsInterface;
    private final AMZNGenreInterface mGenreInterface;
    private final PersistentServerSettingsModel mServerSettingsModel;

    public ServerSettingsManager(Context context, AMZNApiInterface api) {
        super(context);
        mSettingsInterface = api.getSettingsInterface();
        mGenreInterface = api.getGenreInterface();
        mServerSettingsModel = new PersistentServerSettingsModel(context);
    }

    public void getAppSettings(final SettingsLoadedCallback callback) {
        if (!isNetworkConnected()) {
            callback.onNetworkError();
            return;
        }

        // The platform is passed as a fixed "Android" argument to the settings request.
        mSettingsInterface.getAppSettings("Android")
                .enqueue(new Callback<AMZNResponse<AMZNSettingsResponse>>() {
                    @Override
                    public void onResponse(Call<AMZNResponse<AMZNSettingsResponse>> call,
                                           Response<AMZNResponse<AMZNSettingsResponse>> response) {
                        // Each level is checked in turn because any of them can be null; Retrofit
                        // gives a null body for non-successful HTTP responses, and nothing is
                        // persisted in that case.
                        if (response.body() == null || response.body().data == null || response.body().data.settings == null) {
                            Log.e(TAG, "Null AMZNSettings");
                            callback.onError();
                            return;
                        }

                        // Persist cached server settings
                        mServerSettingsModel.setServerSettings(response.body().data.settings);

                        // The caller receives the whole data object, not only the settings that
                        // were just persisted.
                        callback.onSettingsLoaded(response.body().data);
                    }

                    @Override
                    public void onFailure(Call<AMZNResponse<AMZNSettingsResponse>> call, Throwable throwable) {
                        // Transport failures such as timeouts are reported the same way as being
                        // offline.
                        Log.e(TAG, "Get App Settings failure: " + throwable);
                        callback.onNetworkError();
                    }
                });
    }

    public void getGenres(final GenresLoadedCallback callback) {
        if (!isNetworkConnected()) {
            callback.onNetworkError();
            return;
        }

        mGenreInterface.getGenres().enqueue(new Callback<AMZNResponse<AMZNGenreResponse>>() {
            @Override
            public void onResponse(Call<AMZNResponse<AMZNGenreResponse>> call,
                                   Response<AMZNResponse<AMZNGenreResponse>> response) {
                // Only body and data are checked here; the genres field is forwarded as received.
                if (response.body() == null || response.body().data == null) {
                    Log.e(TAG, "Null AMZNGenres");
                    callback.onError();
                    return;
                }

                AMZNGenreResponse data = response.body().data;
                callback.onGenresLoaded(data.genres);
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNGenreResponse>> call, Throwable throwable) {
                Log.e(TAG, "GetGenres failure: " + throwable);
                callback.onNetworkError();
            }
        });
    }

    /**
     * Returns the model instance itself, holding whatever the last successful getAppSettings
     * stored, so it may be read before any fetch completes.
     */
    public PersistentServerSettingsModel getCachedServerSettings() {
        return mServerSettingsModel;
    }

    public interface SettingsLoadedCallback extends CacheCallback {
        void onSettingsLoaded(AMZNSettingsResponse response);
    }

    public interface GenresLoadedCallback extends CacheCallback {
        void onGenresLoaded(List<AMZNGenreResponse.Genre> genres);
    }
}
