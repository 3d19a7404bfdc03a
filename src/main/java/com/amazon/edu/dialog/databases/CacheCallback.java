package com.amazon.edu.dialog.databases;

/**
 * An interface which all callbacks from {@link com.amazon.edu.dialog.databases} would be expected to follow.
 * <p/>
 * Defines the general error callbacks that could occur when loading a cache resource. These should
 * be taken into consideration by the caller while processing callbacks.
 */
public interface CacheCallback {
    /**
     * onError means a response arrived without usable data. onNetworkError means the request
     * itself failed.
     */
    void onError();

    void onNetworkError();
}
