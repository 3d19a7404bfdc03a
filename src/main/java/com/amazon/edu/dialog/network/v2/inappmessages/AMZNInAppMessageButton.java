/*
 * Gson model for one message button, holding label text, an image, an action string and a map of
 * string parameters for that action.
 */
package com.amazon.edu.dialog.network.v2.inappmessages;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class AMZNInAppMessageButton
{
    @SerializedName("text")
    public String text;

    @SerializedName("image")
    public String image;

    @SerializedName("action")
    public String action;

    /**
     * Starts as an empty map, so a button without a "parameters" key has no entries rather than a
     * null map.
     */
    @SerializedName("parameters")
    public Map<String, String> parameters = new HashMap<>();
}
