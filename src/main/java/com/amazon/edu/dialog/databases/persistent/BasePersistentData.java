/*
 * Wraps one Android SharedPreferences file per PersistentDataType behind typed read and write
 * helpers for subclasses. Each value type has its own in-memory map. Writes update the map and
 * then save to disk. Reads fill the map from disk on first access, so later reads skip the file.
 * Missing keys read back as fixed defaults rather than null. The maps belong to the instance, so
 * two objects of the same type share a file but not their caches.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Model for writing persistent data
 */
public abstract class BasePersistentData {

    /**
     * Each constant's name is used as the preferences file name, so renaming a constant points its
     * subclass at a different file.
     */
    public enum PersistentDataType {
        ACCESS_TOKEN, APP_WIDE, AVERAGE_BITMAP_COLOR, REPRESENTATIVE_BITMAP_COLOR, DEFINITION, GLOSSARY, IN_APP_NOTIFICATION,
        PROFILE, PROFILE_SETTINGS, SEARCH, SERVER_SETTINGS, STORY_DETAILS, STORY_FAVORITES, STORY, STORY_PROGRESS, STORY_RATINGS,
        SUBSCRIPTION, USER, USER_SETTINGS, UUID
    }

    /**
     * Values returned for keys absent from disk are false, -1, -1, -1 and the empty string.
     */
    protected static final Boolean DEFAULT_BOOLEAN = false;
    protected static final Float DEFAULT_FLOAT = -1f;
    protected static final Integer DEFAULT_INTEGER = -1;
    protected static final Long DEFAULT_LONG = -1l;
    protected static final String DEFAULT_STRING = "";
    /**
     * Ignores both success and failure, for requests whose result is not needed, as in the
     * glossary model.
     */
    protected static final Callback<AMZNResponse<AMZNVoidResponse>> EMPTY_CALLBACK = new Callback<AMZNResponse<AMZNVoidResponse>>() {
        @Override
        public void onResponse(Call<AMZNResponse<AMZNVoidResponse>> call, Response<AMZNResponse<AMZNVoidResponse>> response) {}

        @Override
        public void onFailure(Call<AMZNResponse<AMZNVoidResponse>> call, Throwable error) {}
    };

    private final Map<String, String> mStringCache = new HashMap<>();
    private final Map<String, Boolean> mBooleanCache = new HashMap<>();
    private final Map<String, Set<String>> mStringSetCache = new HashMap<>();
    private final Map<String, Float> mFloatCache = new HashMap<>();
    private final Map<String, Integer> mIntegerCache = new HashMap<>();
    private final Map<String, Long> mLongCache = new HashMap<>();
    protected final Context mContext;
    private final PersistentDataType mType;

    /**
     * Returns a new set on each call, so callers that receive a default never share one instance.
     */
    protected final Set<String> DEFAULT_STRING_SET() {
        return new HashSet<>();
    }

    public BasePersistentData(Context context, PersistentDataType type) {
        mContext = context;
        mType = type;
    }

    /**
     * Clears the file with apply, which saves in the background, and empties every cache, so the
     * next read falls back to the defaults.
     */
    public void clear() {
        getPreferences().edit().clear().apply();
        mStringCache.clear();
        mStringSetCache.clear();
        mBooleanCache.clear();
        mFloatCache.clear();
        mIntegerCache.clear();
        mLongCache.clear();
    }

    /**
     * True once any key has been read or written through this instance. Reading a missing key also
     * counts, because reads store the default in the cache.
     */
    public boolean isInitialized() {
        return mStringCache.size() > 0
                || mBooleanCache.size() > 0
                || mStringSetCache.size() > 0
                || mFloatCache.size() > 0
                || mIntegerCache.size() > 0
                || mLongCache.size() > 0;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mType.name(), Context.MODE_PRIVATE);
    }

    /**
     * A null value is stored as the empty string, so getString never hands back null.
     */
    protected void writeString(String key, String value) {
        if (value == null) {
            value = DEFAULT_STRING;
        }
        mStringCache.put(key, value);
        getPreferences().edit().putString(key, value).apply();
    }

    protected String getString(String key) {
        // A cached empty string is not null, so once a key is cached it is not reloaded from disk
        // until clear or clearString.
        if (mStringCache.get(key) == null) {
            mStringCache.put(key, getPreferences().getString(key, DEFAULT_STRING));
        }
        return mStringCache.get(key);
    }

    /**
     * Checks only the in-memory map: a key saved on disk but not yet read or written by this
     * instance reports false.
     */
    protected boolean containsString(String key) {
        return mStringCache.containsKey(key);
    }

    protected void clearString(String key) {
        mStringCache.remove(key);
        // Uses commit, which writes synchronously, unlike the apply used by the other writers.
        getPreferences().edit().remove(key).commit();
    }

    protected void writeBoolean(String key, boolean value) {
        mBooleanCache.put(key, value);
        getPreferences().edit().putBoolean(key, value).apply();
    }

    protected boolean getBoolean(String key) {
        if (mBooleanCache.get(key) == null) {
            mBooleanCache.put(key, getPreferences().getBoolean(key, DEFAULT_BOOLEAN));
        }
        return mBooleanCache.get(key);
    }

    protected boolean containsBoolean(String key) {
        return mBooleanCache.containsKey(key);
    }

    protected void writeStringSet(String key, Set<String> value) {
        if (value == null) {
            value = DEFAULT_STRING_SET();
        }
        mStringSetCache.put(key, value);
        getPreferences().edit().putStringSet(key, value).apply();
    }

    protected Set<String> getStringSet(String key) {
        if (mStringSetCache.get(key) == null) {
            // Copies the stored set into a new HashSet, so callers can change the returned cached
            // set without touching the instance SharedPreferences hands out. Such changes stay in
            // memory until written back.
            mStringSetCache.put(key, new HashSet<>(getPreferences().getStringSet(key, DEFAULT_STRING_SET())));
        }
        return mStringSetCache.get(key);
    }

    protected void writeFloat(String key, float value) {
        mFloatCache.put(key, value);
        getPreferences().edit().putFloat(key, value).apply();
    }

    protected float getFloat(String key) {
        if (mFloatCache.get(key) == null) {
            mFloatCache.put(key, getPreferences().getFloat(key, DEFAULT_FLOAT));
        }
        return mFloatCache.get(key);
    }

    protected void writeInteger(String key, int value) {
        mIntegerCache.put(key, value);
        getPreferences().edit().putInt(key, value).apply();
    }

    protected int getInteger(String key) {
        if (mIntegerCache.get(key) == null) {
            mIntegerCache.put(key, getPreferences().getInt(key, DEFAULT_INTEGER));
        }
        return mIntegerCache.get(key);
    }

    protected void writeLong(String key, long value) {
        mLongCache.put(key, value);
        getPreferences().edit().putLong(key, value).apply();
    }

    protected long getLong(String key) {
        if (mLongCache.get(key) == null) {
            mLongCache.put(key, getPreferences().getLong(key, DEFAULT_LONG));
        }
        return mLongCache.get(key);
    }
}
