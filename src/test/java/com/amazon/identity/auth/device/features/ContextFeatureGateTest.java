/*
 * Checks that feature flags and delimited list values are read from the application's manifest
 * meta-data. The meta-data is replaced through Robolectric's package manager shadow.
 */
package com.amazon.identity.auth.device.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.utils.MetaDataUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextFeatureGateTest {

    @Test
    public void featuresAndListsComeFromTheManifestMetaData() {
        Context context = RuntimeEnvironment.getApplication();
        // The gate is built before the meta-data exists, yet it reports the flag later, so it must
        // read the meta-data at query time.
        ContextFeatureGate gate = new ContextFeatureGate(context);
        assertFalse(gate.isEnabled(Feature.RequestSigning));

        Bundle metaData = new Bundle();
        metaData.putBoolean("com.amazon.identity.feature.RequestSigning", true);
        // The pipe-separated string is expected back as a list in the same order.
        metaData.putString("hosts", "a.example|b.example");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        assertTrue(gate.isEnabled(Feature.RequestSigning));
        assertEquals(Arrays.asList("a.example", "b.example"),
                MetaDataUtils.getMetaDataList(context, context.getPackageName(), "hosts"));
        // An unknown package yields null rather than an exception.
        assertEquals(null, MetaDataUtils.getMetaDataString(context, "no.such.package", "hosts"));
    }
}
