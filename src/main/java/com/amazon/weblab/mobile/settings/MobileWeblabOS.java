package com.amazon.weblab.mobile.settings;

/**
 * Operating systems the client runs on; the name is sent to the service as query parameter "os".
 */
public enum MobileWeblabOS {
    ANDROID;
}
