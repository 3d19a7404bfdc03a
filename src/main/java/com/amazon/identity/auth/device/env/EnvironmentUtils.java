/*
 * Abstract source of the endpoints, domains, ports and version code for the current environment,
 * with one shared instance returned by getInstance and defaulting to ProdEnvironmentUtils.
 * Subclasses supply the fixed values, while the base methods first look for caller overrides in an
 * options Bundle and otherwise fall back to those defaults for the directed ID carried in the same
 * Bundle.
 */
package com.amazon.identity.auth.device.env;

import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.identity.auth.device.utils.BundleUtils;
import com.amazon.identity.auth.device.utils.MAPLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class EnvironmentUtils {
    /**
     * Lookup used by getDomain; an ID with no entry yields null.
     */
    static final Map<String, String> domains = new HashMap<>();
    /**
     * Volatile, so a replacement made by resetInstance is seen by threads calling getInstance.
     */
    static volatile EnvironmentUtils instance = new ProdEnvironmentUtils();
    private static final String TAG = EnvironmentUtils.class.getName();

    public enum Environment {
        prod;
    }

    public abstract String getAuthorizeEndpoint();

    public abstract String getBaseDomain(String directedId);

    protected abstract String getEndpointFromBundle(Bundle bundle);

    public abstract String getRegionDomain(String directedId);

    public abstract String getRegistrationEndpoint();

    public abstract String getTokenEndpoint();

    public static boolean isAvailable() {
        return true;
    }

    public static void initialize() throws Exception {
    }

    public static EnvironmentUtils getInstance() {
        return instance;
    }

    public static void resetInstance() {
        instance = new ProdEnvironmentUtils();
    }

    /**
     * The subclass's Bundle value wins; a null or empty value falls back to the default endpoint
     * for the Bundle's directed ID.
     */
    public String resolveEndpoint(Bundle options) {
        String endpoint = getEndpointFromBundle(options);
        if (TextUtils.isEmpty(endpoint)) {
            return getDefaultEndpoint(BundleUtils.getDirectedId(options));
        }
        return endpoint;
    }

    /**
     * A null Bundle, or a missing or empty "key_sign_in_full_endpoint" value, yields null rather
     * than a default.
     */
    protected String getSignInFullEndpoint(Bundle options) {
        if (options != null) {
            String fullSignInEndpoint = options.getString("key_sign_in_full_endpoint");
            if (!TextUtils.isEmpty(fullSignInEndpoint)) {
                return fullSignInEndpoint;
            }
        }
        return null;
    }

    public abstract String getClientEndpoint(Bundle bundle);

    public abstract String getCookieDomain();

    public abstract String getDefaultEndpoint(String directedId);

    public String getDomain(String directedId) {
        return domains.get(directedId);
    }

    public abstract String getApiDomain();

    public abstract String getFallbackDomain();

    public abstract String getMarketplaceRoot();

    public abstract String getSignInEndpoint();

    public abstract String getWebDomain();

    public URL buildUrl(String domain, String path) throws MalformedURLException {
        return new URL("https", domain, 443, path);
    }

    /**
     * A non-empty "marketplace_domain" inside the nested "marketplace_bundle" takes priority;
     * otherwise the root domain for the Bundle's directed ID is used.
     */
    public String getMarketplaceDomain(Bundle options) {
        if (options != null) {
            Bundle marketplaceBundle = options.getBundle("marketplace_bundle");
            if (marketplaceBundle != null) {
                String clientProvidedMarketplaceDomainRoot = marketplaceBundle.getString("marketplace_domain");
                if (!TextUtils.isEmpty(clientProvidedMarketplaceDomainRoot)) {
                    MAPLog.i(TAG, "Using client passed marketplace domain root: " + clientProvidedMarketplaceDomainRoot);
                    return clientProvidedMarketplaceDomainRoot;
                }
            }
        }
        return getRootDomain(BundleUtils.getDirectedId(options));
    }

    /**
     * By default the same as the base domain, unless a subclass overrides it.
     */
    public String getRootDomain(String directedId) {
        return getBaseDomain(directedId);
    }

    public abstract int getPort();

    public abstract int getVersionCode();
}
