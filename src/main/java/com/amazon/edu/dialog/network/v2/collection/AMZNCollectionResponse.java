/*
 * Gson model whose only field holds the collection object read from the "collection" key of a
 * collection reply.
 */
package com.amazon.edu.dialog.network.v2.collection;

import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.google.gson.annotations.SerializedName;

public class AMZNCollectionResponse
{
    @SerializedName("collection")
    public CollectionModel collection;
}
