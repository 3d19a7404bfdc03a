package com.amazon.identity.auth.device.utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(final Object a, final Object b) {
        // Two nulls are equal. A non-null value is compared by its own equals.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Copies a value: a SelfCopyable copies itself, an array is copied element by element,
     * another Cloneable is cloned through its public clone method, and any other value is taken to
     * be immutable and returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cloneValue(final T value) throws CloneNotSupportedException {
        if (value instanceof SelfCopyable) {
            return (T) ((SelfCopyable<?>) value).copy();
        }
        if (!(value instanceof Cloneable)) {
            return value;
        }
        // The copy is shallow: object elements and nested arrays are shared, not cloned.
        if (value.getClass().isArray()) {
            final int length = Array.getLength(value);
            final Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            System.arraycopy(value, 0, copy, 0, length);
            return (T) copy;
        }
        try {
            // Reflection is used because Object.clone is protected. A missing public clone, or a
            // clone that throws, becomes CloneNotSupportedException naming the class.
            return (T) value.getClass().getMethod("clone").invoke(value);
        } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new CloneNotSupportedException(value.getClass().getName());
        }
    }
}
