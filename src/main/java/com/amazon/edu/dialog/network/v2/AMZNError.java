/*
 * Gson model for one error entry, pairing an error message with the name of a field.
 */
package com.amazon.edu.dialog.network.v2;

import com.google.gson.annotations.SerializedName;

public class AMZNError
{
    @SerializedName("error")
    public String error;

    @SerializedName("field")
    public String field;
}
