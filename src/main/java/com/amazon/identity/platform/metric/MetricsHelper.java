/*
 * Builds each request metric name from a kind prefix and the URL's host and path, leaving out the
 * port and query.
 */
package com.amazon.identity.platform.metric;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.URL;

// Names of the per-URL request metrics: "<kind>:<host><path>[:<detail>]".
public final class MetricsHelper {

	private MetricsHelper() {
	}

	public static String getTimerName(URL url) {
		return "NetworkTime:" + urlName(url);
	}

	public static String getResponseCodeMetricName(URL url, int httpCode, String errorMessage) {
		String name = "ResponseCode:" + urlName(url) + ":" + httpCode;
		return errorMessage == null ? name : name + ":" + errorMessage;
	}

	public static String getNetworkErrorMetricName(URL url) {
		return "NetworkError:" + urlName(url);
	}

	public static String getExceptionMetricName(URL url, IOException e, Context context) {
		// Example: a SocketTimeoutException with no connected network gives
		// "NetworkError:h/x:SocketTimeoutException:NoNetwork".
		return "NetworkError:" + urlName(url) + ":" + e.getClass().getSimpleName()
				+ (isNetworkAvailable(context) ? "" : ":NoNetwork");
	}

	public static String getRetriedRequestMetricName(URL url) {
		return "RetriedRequest:" + urlName(url);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager, or no active network, counts as no network.
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	private static String urlName(URL url) {
		return url.getHost() + url.getPath();
	}
}
