/*
 * Receives the events of a streamed request as callbacks: start, each body chunk with its byte
 * count, response headers, network failure and completion.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.HeaderStore;

public interface AuthCallback {
    public abstract void onStart();

    public abstract void onData(byte[] data, int count);

    public abstract void onResult(HeaderStore headers);

    public abstract void onNetworkError();

    public abstract void onComplete();
}
