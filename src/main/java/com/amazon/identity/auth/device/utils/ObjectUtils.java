package com.amazon.identity.auth.device.utils;

import java.lang.reflect.InvocationTargetException;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Copies a value: a SelfCopyable copies itself, another Cloneable is cloned, and any other
     * value is taken to be immutable and returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cloneValue(final T value) throws CloneNotSupportedException {
        if (value instanceof SelfCopyable) {
            return (T) ((SelfCopyable<?>) value).copy();
        }
        if (!(value instanceof Cloneable)) {
            return value;
        }
        try {
            return (T) value.getClass().getMethod("clone").invoke(value);
        } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new CloneNotSupportedException(value.getClass().getName());
        }
    }
}
