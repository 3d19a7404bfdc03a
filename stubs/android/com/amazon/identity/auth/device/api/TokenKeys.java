// Stand-in for the Amazon sign-in (MAP) API's TokenKeys: names of the tokens TokenManagement hands out.
package com.amazon.identity.auth.device.api;

public final class TokenKeys {

    private TokenKeys() {
    }

    public static String getAccessTokenKeyForPackage(String packageName) {
        return "access_token." + packageName;
    }
}
