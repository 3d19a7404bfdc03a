/*
 * Retrofit interface that posts one device's notification setting for an account. It sends the
 * account id, the device id and name, an on or off setting and a notification token as form
 * fields.
 */
package com.amazon.edu.dialog.network.v2.notifications;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AMZNNotificationsInterface
{
    public static final String ENDPOINT = "/v2/email/coppanotification";

    // Values that describe the notification setting.
    public static final String ON = "on";
    /**
     * Pass ON or OFF as notificationSetting. The parameter is a plain String, so any other text is
     * sent exactly as given.
     */
    public static final String OFF = "off";

    /**
     * Form encoding puts all five fields in the POST body, and none of them in the URL.
     */
    @FormUrlEncoded
    @POST(AMZNNotificationsInterface.ENDPOINT)
    Call<AMZNResponse<AMZNVoidResponse>> updateCoppaNotification(@Field("amazonDirectedId") String amazonDirectedId,
                                                    @Field("deviceId") String deviceId,
                                                    @Field("deviceName") String deviceName,
                                                    @Field("notificationSetting") String notificationSetting,
                                                    @Field("notificationToken") String notificationToken);
}
