package com.amazon.identity.auth.device.env;

import android.os.Bundle;

import com.amazon.identity.auth.device.utils.MapLibraryVersion;

// The production environment: the authentication server's host[:port] comes from the system property
// com.amazon.identity.auth.host (AUTH_HOST_PROPERTY), read on each call, with DEFAULT_AUTH_HOST by default.
class ProdEnvironmentUtils extends EnvironmentUtils {
    static final String AUTH_HOST_PROPERTY = "com.amazon.identity.auth.host";
    static final String DEFAULT_AUTH_HOST = "api.amazon.com";
    private static final String ROOT_DOMAIN = "amazon.com";

    private static String authHost() {
        return System.getProperty(AUTH_HOST_PROPERTY, DEFAULT_AUTH_HOST);
    }

    @Override
    public String getAuthorizeEndpoint() {
        return authHost();
    }

    @Override
    public String getBaseDomain(String directedId) {
        // The directed id is ignored, so every account gets the same root domain.
        return ROOT_DOMAIN;
    }

    @Override
    protected String getEndpointFromBundle(Bundle options) {
        // A null bundle gives null rather than throwing, and so does a bundle that has no
        // key_endpoint entry.
        return options == null ? null : options.getString("key_endpoint");
    }

    @Override
    public String getRegionDomain(String directedId) {
        return ROOT_DOMAIN;
    }

    @Override
    public String getRegistrationEndpoint() {
        return authHost();
    }

    @Override
    public String getTokenEndpoint() {
        return authHost();
    }

    @Override
    public String getClientEndpoint(Bundle options) {
        return resolveEndpoint(options);
    }

    @Override
    public String getCookieDomain() {
        return "." + ROOT_DOMAIN;
    }

    @Override
    public String getDefaultEndpoint(String directedId) {
        return authHost();
    }

    @Override
    public String getApiDomain() {
        return authHost();
    }

    @Override
    public String getFallbackDomain() {
        return ROOT_DOMAIN;
    }

    @Override
    public String getMarketplaceRoot() {
        return ROOT_DOMAIN;
    }

    @Override
    public String getSignInEndpoint() {
        return getWebDomain();
    }

    @Override
    public String getWebDomain() {
        return "www." + ROOT_DOMAIN;
    }

    @Override
    public int getPort() {
        // Always 443, the standard HTTPS port.
        return 443;
    }

    @Override
    public int getVersionCode() {
        return MapLibraryVersion.getInstance().versionCode;
    }
}
