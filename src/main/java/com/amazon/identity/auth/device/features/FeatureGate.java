/*
 * Contract for deciding whether a given Feature is currently enabled.
 */
package com.amazon.identity.auth.device.features;

public abstract class FeatureGate {
    public abstract boolean isEnabled(Feature feature);
}
