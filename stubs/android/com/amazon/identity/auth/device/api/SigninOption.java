// Stand-in for the Amazon sign-in (MAP) API's SigninOption: which sign-in screen to show.
package com.amazon.identity.auth.device.api;

public enum SigninOption {
    WebviewSignin,
    WebviewConfirmCredentials
}
