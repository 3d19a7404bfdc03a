/*
 * Treats a null collection and an empty one the same, returning true for either.
 */
package com.amazon.identity.auth.device.utils;

import java.util.Collection;

public final class CollectionUtils {
	public static boolean isNullOrEmpty(final Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
