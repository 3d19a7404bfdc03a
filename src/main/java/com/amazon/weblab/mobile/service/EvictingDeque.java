/*
 * Bounded history: add drops the oldest entry once maxSize entries are held, so with maxSize 1
 * each add replaces the only entry. Every method locks the instance, and getLast returns null when
 * the deque is empty.
 */
package com.amazon.weblab.mobile.service;

import java.util.ArrayDeque;

/**
 * A history that keeps only its last entries.
 */
class EvictingDeque<E> {
    private final ArrayDeque<E> mEntries = new ArrayDeque<E>();
    private final int mMaxSize;

    EvictingDeque(int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize must be at least 1");
        }
        mMaxSize = maxSize;
    }

    synchronized void add(E entry) {
        if (mEntries.size() == mMaxSize) {
            mEntries.removeFirst();
        }
        mEntries.addLast(entry);
    }

    synchronized E getLast() {
        return mEntries.peekLast();
    }

    synchronized boolean isEmpty() {
        return mEntries.isEmpty();
    }
}
