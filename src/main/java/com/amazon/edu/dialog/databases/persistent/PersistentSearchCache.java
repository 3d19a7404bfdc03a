/*
 * Stores a set of search queries for each profile in the SEARCH file, under the profile id
 * followed by QUERIES. An unknown profile yields an empty set.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

import java.util.Set;

public class PersistentSearchCache extends BasePersistentData {

    private static final String QUERIES = "QUERIES";

    public PersistentSearchCache(Context context) {
        super(context, PersistentDataType.SEARCH);
    }

    public void setQueries(String profileId, Set<String> queries) {
        writeStringSet(profileId + QUERIES, queries);
    }

    public Set<String> getQueries(String profileId) {
        return getStringSet(profileId + QUERIES);
    }
}
