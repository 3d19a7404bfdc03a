package com.amazon.weblab.mobile.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry when it grows past its size.
 */
class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private final int mMaxEntries;

    LRUCache(int maxEntries) {
        super(16, 0.75f, true);
        mMaxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mMaxEntries;
    }
}
