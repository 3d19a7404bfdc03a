package com.amazon.edu.dialog.databases.base;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * A base class for any class in {@link com.amazon.edu.dialog.databases} to extend.
 * <p />
 * Provides some of the common functionality used by the manager objects.
 */
public class BaseManager {
    protected final Context mContext;

    protected BaseManager(Context context) {
        mContext = context;
    }

    protected boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when no network is active, hence the null check. A
        // network that is still connecting counts as connected.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
