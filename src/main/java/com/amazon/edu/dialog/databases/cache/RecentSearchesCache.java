package com.amazon.edu.dialog.databases.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.amazon.edu.dialog.databases.persistent.PersistentSearchCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * A class to keep track of the recent queries per-profile and handle the storage to disk of the queries
 */
public class RecentSearchesCache
{
    /**
     * Constants
     */
    private static final String TAG = "RecentSearchesCache";

    /** The number of search queries to maintain */
    private static final int MAX_QUERY_HISTORY = 10;

    /**
     * Helper Class: RecentSearch represents one recent search
     */
    private static class RecentSearch implements Comparable<RecentSearch>, Serializable
    {
        /** The search term */
        public final String query;

        /** The time the search was originated */
        public final long timestamp;

        /**
         * Instances are stored on disk through Java serialization, so changing this class's fields
         * can make stored searches fail to read back.
         */
        private RecentSearch(final String query,
                             final long timestamp)
        {
            this.query = query;
            this.timestamp = timestamp;
        }

        @Override
        public int compareTo(@NonNull final RecentSearch recentSearch)
        {
            // Comparisons are used rather than subtracting timestamps, because a long difference
            // can overflow when cast to int; this sorts oldest first.
            return timestamp > recentSearch.timestamp ? 1 : timestamp < recentSearch.timestamp ? -1 : 0;
        }
    }

    /**
     * Variables
     */
    private final Queue<RecentSearch> mRecentSearches = new LinkedList<>();
    private final PersistentSearchCache mSearchCache;
    /**
     * This stays null until setCurrentProfileId is called, and newSearch stores under it.
     */
    private String mCurrentProfileId;

    /**
     * Construct a new Recent Searches Cache
     *
     * @param context to be used
     */
    public RecentSearchesCache(@NonNull final Context context)
    {
        mSearchCache = new PersistentSearchCache(context);
    }

    /**
     * Set the current profile id
     *
     * @param profileId for the current profile
     */
    public void setCurrentProfileId(@NonNull final String profileId)
    {
        // Store the profile ID
        mCurrentProfileId = profileId;

        // Clear the queue
        mRecentSearches.clear();

        // Load all of the serialized queries from disk
        final Set<String> serializedQueries = mSearchCache.getQueries(profileId);
        final List<RecentSearch> recentSearches = new ArrayList<>();

        // Deserialize all of them and sort
        try
        {
            // Deserialize the existing searches
            for(final String string : serializedQueries)
                recentSearches.add(stringToRecentSearch(string));
        }
        catch(final IOException | ClassNotFoundException ex)
        {
            // One unreadable entry stops the loop, so entries read before it are kept and the rest
            // are skipped.
            Log.e(TAG, "Error deserializing RecentSearch: " + ex);
        }

        // Sort then add to the queue
        Collections.sort(recentSearches);
        // Sorted oldest first, so the queue head is the oldest search, which newSearch evicts
        // first.
        mRecentSearches.addAll(recentSearches);
    }

    /**
     * Helper Method: Serialize the given RecentSearch into a string using Base64.encodeToString()
     *
     * @param recentSearch to be serialized
     * @return serialized string
     * @throws IOException if there was a problem serializing the object
     */
    private String recentSearchToString(@NonNull final RecentSearch recentSearch)
        throws IOException
    {
        // Create the streams for serialization
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ObjectOutputStream objectStream = new ObjectOutputStream(baos);

        // Serialize the object and close
        objectStream.writeObject(recentSearch);
        // Closing flushes the object stream into baos; toByteArray before this could return
        // incomplete bytes.
        objectStream.close();

        // Encode the bytes into a string
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Helper Method: Deserialize the given string into a RecentSearch
     *
     * @param serializedString to be deserialized
     * @return deserialized object
     * @throws IOException if there was a problem deserializing the object
     * @throws ClassNotFoundException if the class of the serialized object cannot be found
     */
    private RecentSearch stringToRecentSearch(@NonNull final String serializedString)
        throws IOException, ClassNotFoundException
    {
        // Decode the string into a byte array
        final byte[] mobileBytes = Base64.decode(serializedString, Base64.DEFAULT);

        // Create the streams for deserialization
        final ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(mobileBytes));

        // Deserialize the object and close
        final RecentSearch search = (RecentSearch)objectStream.readObject();
        objectStream.close();

        return search;
    }

    /**
     * Check if the given query already exists in the local memory
     *
     * @param query to test against
     * @return true if the query already exists, otherwise false
     */
    public boolean searchExists(@NonNull final String query)
    {
        for(final RecentSearch recentSearch : mRecentSearches)
        {
            // This is an exact, case-sensitive match; repeated searches for the same term are kept
            // as separate entries.
            if(query.equals(recentSearch.query))
                return true;
        }

        return false;
    }

    /**
     * Register a new search term
     *
     * @param query to be searched
     */
    public void newSearch(@NonNull final String query)
    {
        // Create the recent query object
        final RecentSearch recentSearch = new RecentSearch(query, System.currentTimeMillis());

        // Ensure we are below the max history size
        while(mRecentSearches.size() >= MAX_QUERY_HISTORY)
            mRecentSearches.remove();

        // Add this query to the queue
        mRecentSearches.add(recentSearch);

        // Store this to disk
        final Set<String> recentQueries = new HashSet<>();
        // The queue now holds at most 10 entries: with 10 present, the oldest was dropped first,
        // so an 11th search still leaves 10.
        for(final RecentSearch currentSearch : mRecentSearches)
        {
            try
            {
                // A search that fails to serialize is left out of storage but stays in memory
                // until the profile is reloaded.
                recentQueries.add(recentSearchToString(currentSearch));
            }
            catch(final IOException ex)
            {
                Log.e(TAG, "Error serializing RecentSearch: " + ex);
            }
        }

        // This replaces the whole stored set; it is unordered, so order on disk is restored from
        // the timestamps on load.
        mSearchCache.setQueries(mCurrentProfileId, recentQueries);
    }

    /**
     * Get the recent search queries
     *
     * @return list of recent search queries
     */
    public List<String> getRecentQueries()
    {
        // Oldest first, in queue order.
        final List<String> ret = new ArrayList<>();
        for(final RecentSearch recentSearch : mRecentSearches)
            ret.add(recentSearch.query);

        return ret;
    }
}
