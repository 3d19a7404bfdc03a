/*
 * Gson model for one in-app message, holding text content, a background image and a list of
 * buttons.
 */
package com.amazon.edu.dialog.network.v2.inappmessages;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AMZNInAppMessage
{
    @SerializedName("content")
    public String content;

    @SerializedName("backgroundImage")
    public String backgroundImage;

    /**
     * Starts as an empty list, which stays in place when the reply has no "buttons" key, because
     * Gson runs this default constructor.
     */
    @SerializedName("buttons")
    public List<AMZNInAppMessageButton> buttons = new ArrayList<>();
}
