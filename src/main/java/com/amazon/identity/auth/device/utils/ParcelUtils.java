/*
 * Converts Bundles, collections of string maps and Serializable objects to and from Base64 strings
 * by writing them into an Android Parcel and marshalling its bytes. Each serialize method obtains
 * a Parcel, writes to it, encodes it through encodeParcel and recycles it. Each deserialize method
 * decodes through decodeParcel, reads from position zero and recycles the Parcel. A null input
 * string or object returns null.
 */
package com.amazon.identity.auth.device.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class ParcelUtils {

	private static final String TAG = ParcelUtils.class.getName();

	private ParcelUtils() {
		// prevent instantiation
	}

	public static String serializeMaps(final Collection<Map<String, String>> maps) {
        if (maps == null) return null;

		final Parcel out = Parcel.obtain();
		try {
            // Each map is copied into a HashMap inside an ArrayList so the written object is
            // Serializable whatever Map or Collection type the caller passed.
            final ArrayList<HashMap<String, String>> hashMaps = new ArrayList<>();
			for (Map<String, String> map : maps) {
                hashMaps.add(new HashMap<>(map));
			}
			out.writeSerializable(hashMaps);
			return encodeParcel(out);
		} finally {
			// Recycling in finally returns the Parcel to its pool even when writing or encoding
			// throws.
			out.recycle();
		}
	}

	public static Collection<Map<String, String>> deserializeMaps(final String data) {
        if (data == null) return null;

		final Parcel in = decodeParcel(data);
		if (in == null) return null;

		final Collection<Map<String, String>> result;
		try {
            // Unchecked cast that assumes the data was produced by serializeMaps.
            result = (Collection<Map<String, String>>) in.readSerializable();
		} finally {
			in.recycle();
		}

		return result;
	}

	public static String serializeBundle(final Bundle bundle) {
		if (bundle == null) return null;

		final Parcel out = Parcel.obtain();
		try {
			out.writeBundle(bundle);
			return encodeParcel(out);
		} finally {
			out.recycle();
		}
	}

	public static Bundle deserializeBundle(String data) {
		if (data == null) return null;

		try {
			final Parcel in = decodeParcel(data);
			if (in == null) return null;
			try {
				return in.readBundle();
			} finally {
				in.recycle();
			}
		} catch (Exception e) {
			ErrorLogger.log(TAG, "Failed to deserialize parcel", e);
			return null;
		}
	}

	private static String encodeParcel(Parcel parcel) {
		byte[] parcelBytes = parcel.marshall();
		return Base64.encodeToString(parcelBytes, 0);
	}

	private static Parcel decodeParcel(String parcelString) {
		final byte[] parcelBytes = Base64.decode(parcelString, 0);
		if (parcelBytes == null) return null;
		final Parcel in = Parcel.obtain();
		in.unmarshall(parcelBytes, 0, parcelBytes.length);
		// unmarshall leaves the position at the end of the data, so it must be rewound before
		// anything can be read.
		in.setDataPosition(0);
		return in;
	}

	public static Serializable deserializeObject(String data) {
		if (data == null) return null;

		Serializable result;

		Parcel parcel = decodeParcel(data);
		try {
			result = parcel.readSerializable();
		} finally {
			parcel.recycle();
		}
		return result;
	}

}
