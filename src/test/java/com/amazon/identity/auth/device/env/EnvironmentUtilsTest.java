/*
 * Checks how EnvironmentUtils chooses the auth endpoint: a default, then the host system property,
 * then a key in the options bundle. The marketplace domain comes from a nested bundle when one is
 * present.
 */
package com.amazon.identity.auth.device.env;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentUtilsTest {

    @After
    public void tearDown() {
        // The property is JVM-wide, so clearing it keeps it from leaking into other tests that
        // resolve endpoints.
        System.clearProperty("com.amazon.identity.auth.host");
    }

    @Test
    public void endpointsAndMarketplaceDomainsAreResolved() {
        EnvironmentUtils environment = EnvironmentUtils.getInstance();
        // With null options and no property, the default host comes back.
        assertEquals("api.amazon.com", environment.resolveEndpoint(null));
        System.setProperty("com.amazon.identity.auth.host", "localhost:8080");
        assertEquals("localhost:8080", environment.resolveEndpoint(new Bundle()));

        Bundle options = new Bundle();
        options.putString("key_endpoint", "auth.example:9000");
        // The value in the options bundle wins over the system property set just above.
        assertEquals("auth.example:9000", environment.resolveEndpoint(options));

        // Without a marketplace bundle, the default domain is returned.
        assertEquals("amazon.com", environment.getMarketplaceDomain(options));
        Bundle marketplace = new Bundle();
        marketplace.putString("marketplace_domain", "amazon.co.uk");
        options.putBundle("marketplace_bundle", marketplace);
        assertEquals("amazon.co.uk", environment.getMarketplaceDomain(options));
    }
}
