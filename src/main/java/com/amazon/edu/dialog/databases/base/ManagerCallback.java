package com.amazon.edu.dialog.databases.base;

/**
 * Interface for callbacks from managers in {@link com.amazon.edu.dialog.databases}.
 * <p />
 * All callbacks should indicate either an error or a save and should implement this interface.
 * Commonly used for asynchronous saves and saves to some external data source.
 */
public interface ManagerCallback {
    /**
     * Each operation is expected to end in one of these. BlockingListener treats any of them as
     * completion.
     */
    void onDataSaved();
    void onError();
    void onNetworkError();
}
