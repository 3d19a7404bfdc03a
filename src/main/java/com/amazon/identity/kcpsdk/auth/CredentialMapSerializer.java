package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.utils.ErrorLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the two-level credential map to and from a JSON object whose values are JSON objects.
 */
public final class CredentialMapSerializer {

	private static final String TAG = CredentialMapSerializer.class.getName();

	private CredentialMapSerializer() {

	}

	/**
	 * Converts credentials map to a string. Can be reversed using deserialize
	 * call. Returns null for a null or empty map.
	 */
	public static String serialize(final Map<String, Map<String, String>> map) {
		String serializedMap = null;

		if (map != null && map.size() != 0) {
			try {
				final JSONObject jsonMap = new JSONObject();

				for (final Map.Entry<String, Map<String, String>> field : map
						.entrySet()) {
					final String key = field.getKey();

					final JSONObject jsonField = new JSONObject();
					for (final Map.Entry<String, String> value : field.getValue()
							.entrySet()) {
						// putOpt skips null keys and null values, so such entries are dropped and
						// do not survive a round trip.
						jsonField.putOpt(value.getKey(), value.getValue());
					}

					// now add the entry
					jsonMap.put(key, jsonField);
				}

				// serialize the map
				serializedMap = jsonMap.toString();
			} catch (final JSONException e) {
				// The values are strings, so a failure here is not expected; it is rethrown
				// unchecked rather than returning partial JSON.
				throw new RuntimeException(e);
			}

		}

		return serializedMap;
	}

	/**
	 * Converts <code>serialized</code>, a string created by serialize, back to a map
	 * of maps.
	 * 
	 * Returns null for null input. Tolerant to malformed data: the error is
	 * logged and the entries read so far are returned.
	 */
	public static Map<String, Map<String, String>> deserialize(final String serialized) {
		Map<String, Map<String, String>> deserializedMap;
		if (serialized == null) {
			deserializedMap = null;
		} else {
			// Any non-null input yields a non-null map, which is empty if the text is not a JSON
			// object.
			deserializedMap = new HashMap<String, Map<String, String>>();

			try {
				final JSONObject jsonMap = new JSONObject(serialized);
				final Iterator<String> iterKeys = jsonMap.keys();
				while (iterKeys.hasNext()) {
					final String key = iterKeys.next();

					// A value that is not an object throws here. keys() order is unspecified, so
					// which entries were kept before that value is not predictable.
					final JSONObject jsonField = jsonMap.getJSONObject(key);

					final Iterator<String> iterFields = jsonField.keys();
					final Map<String, String> fieldMap = new HashMap<String, String>();
					while (iterFields.hasNext()) {
						final String field = iterFields.next();
						fieldMap.put(field, jsonField.getString(field));
					}

					// The inner map is added only once all its fields are read, so a device entry
					// never appears half-filled.
					deserializedMap.put(key, fieldMap);
				}
			} catch (final JSONException e) {
				ErrorLogger
						.warn(TAG,
								"CredentialMapSerializer.toMap failed - ignoring the credentials received: %s",
								e);
			}

		}

		return deserializedMap;
	}
}
