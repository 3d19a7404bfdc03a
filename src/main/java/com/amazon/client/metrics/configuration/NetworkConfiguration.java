package com.amazon.client.metrics.configuration;

import java.util.Set;

import org.json.JSONObject;

/**
* Network specific configuration of a transport.
*/
public interface NetworkConfiguration {   

    /**
     * Returns the set of network types over which the transport should transmit batches.
     *
     * @return A Set of network types.
     */
    public Set<NetworkType> getNetworkTypes();

    /**
     * Returns the type of transport to use.
     *
     * @return The transport type.
     */
   public TransportType getTransportType();

    /**
     * This allows network configuration to be updated with remotely
     * provided settings.
     *
     * @param remoteConfig JSONObject that contains the network configuration
     * values.
     */
    public void updateNetworkConfigurationWithRemoteSettings(JSONObject remoteConfig);
}
