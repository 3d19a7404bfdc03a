package com.amazon.edu.dialog.network.responses;

import android.util.Log;

import com.amazon.edu.dialog.network.v2.AMZNError;
import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every v2 answer: the payload in {@code data}, or what went wrong in {@code error}.
 *
 * @param <T> the payload type
 */
public class AMZNResponse<T> {
    private static final String TAG = "AMZNResponse";

    @SerializedName("data")
    public T data;

    @SerializedName("error")
    public AMZNError error;

    public void printError() {
        if (error == null) {
            Log.e(TAG, "Server error: none given");
        } else {
            Log.e(TAG, "Server error: " + error.error + (error.field != null ? " (" + error.field + ")" : ""));
        }
    }
}
