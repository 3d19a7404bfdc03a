package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

/**
 * Creates the service proxy of a client: requests too long are split, throttling is respected,
 * and the service is called over https.
 */
public class ServiceProxyFactory {

    private ServiceProxyFactory() {
    }

    public static IServiceProxy createServiceProxy(ITriggerRequestListener listener,
            IMobileWeblabClientAttributes clientAttributes, IMobileWeblabRuntimeConfiguration configuration) {
        IServiceProxy proxy = new ServiceProxy(listener, clientAttributes, configuration);
        return new ServiceProxySplittingWeblabs(new RegulatedServiceProxy(proxy), clientAttributes.getIdentifier());
    }
}
