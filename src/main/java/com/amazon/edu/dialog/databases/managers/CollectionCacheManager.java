/*
 * Wraps a collection cache, serving collections from it synchronously or loading them
 * asynchronously for the profile id last set, after first checking for a network connection.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.cache.CollectionCache;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.v2.collection.AMZNCollectionInterface;

public class CollectionCacheManager extends BaseManager {

    private final CollectionCache mCollectionCache;
    /**
     * Null until setProfileId is called; it is passed to async loads as it stands, so loads before
     * then carry a null profile id.
     */
    private String mProfileId;

    public CollectionCacheManager(
            Context applicationContext,
            AMZNCollectionInterface collectionInterface) {
        super(applicationContext);
        mCollectionCache = new CollectionCache(collectionInterface);
    }

    public CollectionCache getCollectionCache() {
        return mCollectionCache;
    }

    public void clearCollectionCache() {
        mCollectionCache.clear();
    }

    public CollectionModel getCollection(String collectionId) {
        return mCollectionCache.getCollection(collectionId);
    }

    public void getCollectionAsync(String collectionId, CollectionLoadedCallback loadedCallback) {
        // Offline requests fail at once with onNetworkError and never reach the cache, even if it
        // already holds the collection.
        if (!isNetworkConnected()) {
            loadedCallback.onNetworkError();
            return;
        }
        mCollectionCache.getCollectionAsync(collectionId, mProfileId, loadedCallback);
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
    }

    public interface CollectionLoadedCallback extends CacheCallback {
        void onCollectionLoaded(CollectionModel collection);
    }
}
