/*
 * Holds a fixed library version that the synchronized getInstance builds once and then caches. Its
 * versionCode packs the major version above the build number.
 */
package com.amazon.identity.auth.device.utils;

public final class MapLibraryVersion {
	private static MapLibraryVersion sInstance;
	private static final String TAG;
	public final int buildNumber;
	public final int majorVersion;
	public final String versionName;
	public final int versionCode;
	
	static {
		TAG = MapLibraryVersion.class.getName();
	}
	
	public MapLibraryVersion(final String name) {
		this.majorVersion = 13;
		this.buildNumber = 50002;
		this.versionName = name;
		// Major version 13 and build 50002 give 13 * 10000000 + 50002 = 130050002, so any build
		// below 10000000 stays clear of the major digits.
		this.versionCode = this.majorVersion * 10000000 + this.buildNumber;
	}
	
	@Override
	public String toString() {
		return this.versionCode + " / " + this.versionName;
	}
	
	public static synchronized MapLibraryVersion getInstance() {
		if (MapLibraryVersion.sInstance != null) {
			return MapLibraryVersion.sInstance;
		}
		return MapLibraryVersion.sInstance = new MapLibraryVersion("MAPAndroidLib-1.1.650.0");
	}
	
	public static String getVersionCodeString() {
		return String.valueOf(getInstance().versionCode);
	}
}
