/*
 * Loads parent dashboards through a ParentDashboardCache built from the API's parent dashboard
 * interface, either for one profile or as a batch keyed by profile id. The batch path starts one
 * forced-refresh load per profile and collects each result into a shared map. It reports success
 * once the map holds an entry for every profile. A SingleUseCallback wrapper lets only the first
 * outcome (success, error or network error) reach the caller, so results that arrive after a
 * failure are dropped.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.cache.ParentDashboardCache;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParentDashboardManager extends BaseManager {
    private final ParentDashboardCache mCache;

    public ParentDashboardManager(Context context, AMZNApiInterface api) {
        super(context);
        mCache = new ParentDashboardCache(api.getParentDashboardInterface());
    }

    public void reloadDashboards(final Set<String> profileIds,
                                 ParentDashboardLoadedBulkCallback callback) {
        // Only the first of success, error or networkError gets through this wrapper, so one
        // failing profile ends the whole batch for the caller.
        final SingleUseCallback callbackWrapper = new SingleUseCallback(callback);
        final Map<String, AMZNParentDashboardResponse> ret = new HashMap<>();
        final int numProfiles = profileIds.size();
        // With an empty set no loads start, so success is reported at once with an empty map; the
        // loop below then does nothing.
        if (numProfiles == 0) {
            callbackWrapper.success(ret);
        }

        for (final String profileId : profileIds) {
            loadDashboard(profileId, true, new ParentDashboardCache.ParentDashboardLoadedCallback() {
                @Override
                public void dashboardLoaded(AMZNParentDashboardResponse dashboard) {
                    ret.put(profileId, dashboard);
                    // Completion is found by map size: with three profiles, the third distinct id
                    // stored makes the size 3 and fires success. A repeated id overwrites its
                    // entry and does not raise the count.
                    if (ret.size() == numProfiles) {
                        callbackWrapper.success(ret);
                    }
                }

                @Override
                public void onNetworkError() {
                    // Either error path ends the batch, and dashboards that load later are still
                    // put in the map but their success call is swallowed by the wrapper.
                    callbackWrapper.networkError();
                }

                @Override
                public void onError() {
                    callbackWrapper.error();
                }
            });
        }
    }

    /**
     * forceRefresh is handed to the cache unchanged; the batch path always passes true.
     */
    public void loadDashboard(String profileId, boolean forceRefresh,
            ParentDashboardCache.ParentDashboardLoadedCallback callback) {
        mCache.getParentDashboard(profileId, forceRefresh, callback);
    }

    /**
     * Guards a bulk callback so that at most one of its three methods is ever invoked.
     */
    private class SingleUseCallback {
        private final AtomicBoolean executed = new AtomicBoolean(false);
        private final ParentDashboardLoadedBulkCallback mCallback;

        private SingleUseCallback(ParentDashboardLoadedBulkCallback callback) {
            mCallback = callback;
        }

        public void success(Map<String, AMZNParentDashboardResponse> ret) {
            if (!check()) {
                mCallback.dashboardsLoaded(ret);
            }
        }

        public void error() {
            if (!check()) {
                mCallback.onError();
            }
        }

        public void networkError() {
            if (!check()) {
                mCallback.onNetworkError();
            }
        }

        /**
         * getAndSet returns the previous value and marks the flag in one atomic step, so exactly
         * one caller sees false even when loads finish on different threads.
         */
        private boolean check() {
            return executed.getAndSet(true);
        }
    }

    public interface ParentDashboardLoadedBulkCallback extends CacheCallback {
        void dashboardsLoaded(Map<String, AMZNParentDashboardResponse> dashboards);
    }
}
