/*
 * Keeps fetched collections in a memory map keyed by id and loads missing ones through the
 * collection network interface. getCollection only reads the map, so it finds a collection only
 * after getCollectionAsync has fetched it or a parent containing it. clear() empties the map, and
 * later reads miss until a fetch refills it. The map is a plain HashMap with no locking.
 */
package com.amazon.edu.dialog.databases.cache;

import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.databases.managers.CollectionCacheManager;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.CollectibleModel;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.v2.collection.AMZNCollectionInterface;
import com.amazon.edu.dialog.network.v2.collection.AMZNCollectionResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores an in memory map from collectionId to collection.
 *
 * @see CollectionCacheManager
 */
public class CollectionCache {

    private static final String TAG = "CollectionCache";

    private final AMZNCollectionInterface mInterface;

    /**
     * Holds each fetched collection plus the nested child collections found inside it; a later
     * fetch of the same id overwrites the entry.
     */
    private final Map<String, CollectionModel> mCollectionCache = new HashMap<>();


    public CollectionCache(AMZNCollectionInterface amznCollectionInterface) {
        mInterface = amznCollectionInterface;
    }

    public void clear() {
        mCollectionCache.clear();
    }

    /**
     * Returns null for a null or empty id and for an id not yet cached, logging each case; it
     * never starts a fetch.
     */
    public CollectionModel getCollection(String collectionId) {
        CollectionModel collection = null;
        if (TextUtils.isEmpty(collectionId)) {
            Log.e(TAG, "collection id null or empty");
        } else if (!mCollectionCache.containsKey(collectionId)) {
            Log.e(TAG, "Cache miss for collectionId: " + collectionId );
        } else {
            collection = mCollectionCache.get(collectionId);
        }
        return collection;
    }

    public void getCollectionAsync(String collectionId, String profileId, final CollectionCacheManager.CollectionLoadedCallback callback) {
        // A null or empty id returns without calling the callback at all, so a caller waiting on
        // it gets no answer.
        if (!TextUtils.isEmpty(collectionId)) {
            if (mCollectionCache.containsKey(collectionId)) {
                // A cached hit is delivered synchronously on the calling thread, before
                // getCollectionAsync returns.
                callback.onCollectionLoaded(mCollectionCache.get(collectionId));
            } else {
                mInterface.getCollection(collectionId, profileId).enqueue(new Callback<AMZNResponse<AMZNCollectionResponse>>() {
                    @Override
                    public void onResponse(Call<AMZNResponse<AMZNCollectionResponse>> call, Response<AMZNResponse<AMZNCollectionResponse>> response) {
                        if (response.body() == null) {
                            Log.e(TAG, "Null response body");
                            callback.onError();
                        } else if (response.body().data == null) {
                            Log.e(TAG, "Null response data");
                            callback.onError();
                        } else {
                            CollectionModel collection = response.body().data.collection;
                            addCollectionToCache(collection);
                            // The lookup uses the id inside the response, not the requested id;
                            // addCollectionToCache has just stored it under that id, so this
                            // returns that same collection.
                            callback.onCollectionLoaded(mCollectionCache.get(collection.id));
                        }
                    }

                    @Override
                    public void onFailure(Call<AMZNResponse<AMZNCollectionResponse>> call, Throwable t) {
                        // Any transport failure is reported as a network error and nothing is
                        // cached.
                        callback.onNetworkError();
                    }
                });
            }
        }
    }

    /**
     * Add the collection and all its children collections to the cache.
     *
     * @param collection collection to add.
     */
    private void addCollectionToCache(CollectionModel collection) {
        mCollectionCache.put(collection.id, collection);
        // Children are walked only when the type is exactly Collection; each child that is itself
        // a CollectionModel is stored and searched the same way. Example: parent P holding child
        // collection C and one other item puts both P and C in the map.
        if ("Collection".equals(collection.collectionType)) {
            for (CollectibleModel collectible : collection.items) {
                if (collectible instanceof CollectionModel) {
                    addCollectionToCache((CollectionModel) collectible);
                }
            }
        }
    }
}
