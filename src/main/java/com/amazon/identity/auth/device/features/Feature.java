package com.amazon.identity.auth.device.features;

import android.content.Context;

import com.amazon.identity.auth.device.utils.MetaDataUtils;

// A feature flag, switched on by a boolean <meta-data> of the application's manifest.
public enum Feature {
    RequestSigning("com.amazon.identity.feature.RequestSigning");

    private final String mMetaDataName;

    Feature(String metaDataName) {
        mMetaDataName = metaDataName;
    }

    public boolean fetchValue(Context context) {
        return MetaDataUtils.getMetaDataBoolean(context, context.getPackageName(), mMetaDataName);
    }
}
