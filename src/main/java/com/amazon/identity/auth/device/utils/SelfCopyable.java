package com.amazon.identity.auth.device.utils;

/**
 * An interface for an object that knows how to make a copy of itself.
 *
 * @param <T> The type itself, so that a #copy call returns an object of the same type.
 */
public interface SelfCopyable<T extends SelfCopyable<T>> extends Cloneable {
    /**
     * Returns the implementing type itself, so callers need no cast.
     */
    public T copy();
}
