/*
 * Caches parent dashboard responses per profile id and fetches them from the server on a miss or
 * when the caller asks to skip the cache. A successful response replaces the stored entry, so a
 * skipCache fetch also refreshes what later cached calls return. The class has no way to remove
 * entries.
 */
package com.amazon.edu.dialog.databases.cache;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardInterface;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores parent dashboards by profile id.
 */
public class ParentDashboardCache {

    private final AMZNParentDashboardInterface parentDashboardInterface;

    private final Map<String, AMZNParentDashboardResponse> mDashboardsCache = new HashMap<>();

    public ParentDashboardCache(AMZNParentDashboardInterface dashboardInterface) {
        parentDashboardInterface = dashboardInterface;
    }

    public void getParentDashboard(final String profileId, boolean skipCache, final ParentDashboardLoadedCallback callback) {
        // A cached hit returns at once on the calling thread; with skipCache true the map is
        // ignored for reading but still written on success.
        if (!skipCache && mDashboardsCache.containsKey(profileId)) {
            callback.dashboardLoaded(mDashboardsCache.get(profileId));
        } else {
            parentDashboardInterface.get(profileId).enqueue(new Callback<AMZNResponse<AMZNParentDashboardResponse>>() {
                @Override
                public void onResponse(Call<AMZNResponse<AMZNParentDashboardResponse>> call, Response<AMZNResponse<AMZNParentDashboardResponse>> response) {
                    if (response.body() == null) {
                        callback.onError();
                    } else if (response.body().error != null) {
                        response.body().printError();
                        callback.onError();
                    } else {
                        // Data is stored without a null check, and containsKey then counts this
                        // profile as a hit on later calls.
                        mDashboardsCache.put(profileId, response.body().data);
                        callback.dashboardLoaded(response.body().data);
                    }
                }

                @Override
                public void onFailure(Call<AMZNResponse<AMZNParentDashboardResponse>> call, Throwable t) {
                    // Network failures leave the cache untouched and go to onNetworkError.
                    callback.onNetworkError();
                }
            });
        }
    }

    public interface ParentDashboardLoadedCallback extends CacheCallback {
        void dashboardLoaded(AMZNParentDashboardResponse dashboard);
    }
}
