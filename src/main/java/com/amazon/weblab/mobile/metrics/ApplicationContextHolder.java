package com.amazon.weblab.mobile.metrics;

import android.content.Context;

/**
 * Holds the application context for the parts of the SDK that are not handed one.
 */
public class ApplicationContextHolder {
    private static volatile Context sApplicationContext;

    private ApplicationContextHolder() {
    }

    public static void setApplicationContext(Context context) {
        sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
