// Stand-in for Amazon Appstore in-app purchasing's UserData: the app-store user.
package com.amazon.device.iap.model;

public class UserData {
    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
