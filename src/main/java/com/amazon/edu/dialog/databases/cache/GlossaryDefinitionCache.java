package com.amazon.edu.dialog.databases.cache;

import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.definition.AMZNDefinitionInterface;
import com.amazon.edu.dialog.network.v2.definition.AMZNDefinitionResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The cache for storing definitions to be used in the glossary
 */
public class GlossaryDefinitionCache {
    private static final String TAG = "GlossaryDefinitionCache";

    private final AMZNDefinitionInterface mInterface;

    /**
     * Definitions are keyed by the lower-cased word and audio URLs by the upper-cased word. A key
     * from one map won't match the other.
     */
    private final Map<String, AMZNDefinitionResponse> mDefinitionCache = new HashMap<>();
    private final Map<String, String> mWordAudioCache = new HashMap<>();

    public GlossaryDefinitionCache(AMZNDefinitionInterface definitionInterface) {
        this.mInterface = definitionInterface;
    }

    /**
     * Load the definition for a word either from cache or from the server
     *
     * @param word           The word to retrieve the definition for
     * @param loadedCallback The callback to trigger when the definition has been loaded
     */
    public void getDefinition(final String word, final DefinitionLoadedCallback loadedCallback) {
        // Lower-casing makes "Cat" and "cat" share one entry and one request. A null word throws
        // here.
        final String cacheWord = word.toLowerCase();
        // A hit calls back before this method returns.
        if (mDefinitionCache.containsKey(cacheWord)) {
            loadedCallback.onDefinition(mDefinitionCache.get(cacheWord));
        } else {
            // Two calls for the same uncached word each send a request. The response handled last
            // overwrites the cached entry.
            mInterface.getDefinition(cacheWord).enqueue(new Callback<AMZNResponse<AMZNDefinitionResponse>>() {
                @Override
                public void onResponse(Call<AMZNResponse<AMZNDefinitionResponse>> call, Response<AMZNResponse<AMZNDefinitionResponse>> response) {
                    if (response.body() == null || response.body().data == null) {
                        Log.e(TAG, "Null Definition data");
                        // Errors are not cached, so a later call asks the server again.
                        loadedCallback.onError();
                        return;
                    }
                    AMZNDefinitionResponse definition = response.body().data;
                    mDefinitionCache.put(cacheWord, definition);
                    loadedCallback.onDefinition(definition);
                }

                @Override
                public void onFailure(Call<AMZNResponse<AMZNDefinitionResponse>> call, Throwable t) {
                    Log.e(TAG, "Failure loading definition: " + t);
                    loadedCallback.onNetworkError();
                }
            });
        }
    }

    /**
     * Load the url of the audio clip to pronounce the word either from cache or from the server
     *
     * @param word           The word to retrieve the pronunciation URL for
     * @param loadedCallback The callback to trigger when the word pronunciation URL has been
     *                       loaded
     */
    public void getWordAudio(final String word, final WordLoadedCallback loadedCallback) {
        // The word is upper-cased for both the cache key and the server request.
        final String cacheWord = word.toUpperCase();
        if (mWordAudioCache.containsKey(cacheWord)) {
            loadedCallback.onWordLoaded(mWordAudioCache.get(cacheWord));
        } else {
            // Two calls for the same uncached word each send a request. The response handled last
            // overwrites the cached URL.
            mInterface.getWordAudio(cacheWord).enqueue(new Callback<AMZNResponse<String>>() {
                @Override
                public void onResponse(Call<AMZNResponse<String>> call, Response<AMZNResponse<String>> response) {
                    if (response.body() == null || response.body().data == null) {
                        Log.e(TAG, "Null Definition data");
                        // Errors and failures are not cached, so the next call retries.
                        loadedCallback.onError();
                        return;
                    }
                    String url = response.body().data;
                    mWordAudioCache.put(cacheWord, url);
                    loadedCallback.onWordLoaded(url);
                }

                @Override
                public void onFailure(Call<AMZNResponse<String>> call, Throwable t) {
                    Log.e(TAG, "Failure loading definition: " + t);
                    loadedCallback.onNetworkError();
                }
            });
        }
    }

    /**
     * onDefinition always receives a non-null definition. Null data goes to onError instead.
     */
    public interface DefinitionLoadedCallback extends CacheCallback {
        void onDefinition(AMZNDefinitionResponse definition);
    }

    /**
     * onWordLoaded always receives a non-null url. Null data goes to onError instead.
     */
    public interface WordLoadedCallback extends CacheCallback {
        void onWordLoaded(String url);
    }
}
