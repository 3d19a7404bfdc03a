// Stand-in for Amazon Appstore in-app purchasing's FulfillmentResult: whether the app delivered a purchase.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
