/*
 * Reads meta-data values that an installed package declares in its manifest, through the
 * PackageManager. Every public lookup goes through getApplicationMetaBundle, which fetches the
 * ApplicationInfo with GET_META_DATA and returns its meta-data Bundle, or null when the package
 * cannot be found. Callers then read a string, a boolean or a pipe-separated list from that
 * Bundle, each with its own fallback when no bundle is returned.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for getting meta data from the AndroidManifest.xml
 */
public final class MetaDataUtils {
	private static final String TAG = MetaDataUtils.class.getName();

	private MetaDataUtils() {
		// non instantiable
	}

	public static String getOwnMetaData(final Context context, final String name) {
		return getMetaDataString(context, context.getPackageName(), name);
	}

	public static Boolean getMetaDataBoolean(final Context context, final String packageName, final String name) {
		final Bundle metaBundle = getApplicationMetaBundle(context, packageName);

		if (null == metaBundle) {
			// A missing bundle gives false, the same result as a missing key, so callers cannot
			// tell the two apart.
			return false;
		}

		return metaBundle.getBoolean(name, false);
	}

	public static List<String> getMetaDataList(final Context context, final String packageName, final String name) {
		final List<String> list = new ArrayList<String>();

		final String flat = getMetaDataString(context, packageName, name);

		// A null or empty value yields an empty list, never null.
		if (!TextUtils.isEmpty(flat)) {
			// split takes a regex, so the pipe must be escaped; "a|b|c" gives [a, b, c], and
			// "a|b|" gives [a, b] because split drops trailing empty fields.
			final String[] fields = flat.split("\\|");
			for (final String field : fields) {
				list.add(field);
			}
		}

		return list;
	}

	public static String getMetaDataString(final Context context, final String packageName, final String name) {
		final Bundle metaBundle = getApplicationMetaBundle(context, packageName);

		if (null == metaBundle) {
			// Null is returned both here and when the key is absent, since Bundle.getString
			// returns null for a missing key.
			return null;
		}

		return metaBundle.getString(name);
	}

	private static Bundle getApplicationMetaBundle(final Context context, final String packageName) {
		Bundle packageMetaData = null;

		try {
			final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					packageName, PackageManager.GET_META_DATA);

			if (null == appInfo) {
				ErrorLogger.warn(TAG, "Could not get application meta data for installed pakage " + packageName + ".");
				return null;
			}

			packageMetaData = appInfo.metaData;
		} catch (final PackageManager.NameNotFoundException e) {
			ErrorLogger.error(TAG, "Could not get meta data for the application", e);
			return null;
		}

		return packageMetaData;
	}
}
