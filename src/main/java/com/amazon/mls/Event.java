package com.amazon.mls;

/**
 * Something a {@link Logger} records.
 */
public interface Event {
}
