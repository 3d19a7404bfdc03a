/*
 * Answers feature checks by letting each Feature read its value from the Android Context supplied
 * at construction, which must not be null.
 */
package com.amazon.identity.auth.device.features;

import android.content.Context;

public class ContextFeatureGate extends FeatureGate {
    private final Context mContext;

    public ContextFeatureGate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.mContext = context;
    }

    @Override
    public boolean isEnabled(Feature feature) {
        return feature.fetchValue(this.mContext);
    }
}
