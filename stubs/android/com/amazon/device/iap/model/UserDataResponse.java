// Stand-in for Amazon Appstore in-app purchasing's UserDataResponse: answer to PurchasingService.getUserData.
package com.amazon.device.iap.model;

/**
 * Has no getRequestId, unlike the Appstore SDK's class.
 */
public class UserDataResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus mStatus;
    private final UserData mUserData;

    public UserDataResponse(RequestStatus status, UserData userData) {
        mStatus = status;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }
}
