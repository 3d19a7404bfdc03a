package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

/**
 * Creates weblab clients.
 */
public class MobileWeblabClientFactory {

    private MobileWeblabClientFactory() {
    }

    /**
     * Creates a client for the given application, configuration and session. The client starts
     * from the treatments persisted in the configured directory for the same session, the
     * registered defaults otherwise.
     *
     * @param directedId the customer, null when anonymous
     * @throws IllegalArgumentException if an argument is missing
     */
    public static IMobileWeblabClient createMobileWeblabClient(MobileWeblabClientAttributes clientAttributes,
            MobileWeblabRuntimeConfiguration configuration, String sessionId, String marketplaceId,
            String directedId, Context context) throws IllegalArgumentException {
        return new WeblabClientBase(clientAttributes, configuration, sessionId, marketplaceId, directedId, context);
    }
}
