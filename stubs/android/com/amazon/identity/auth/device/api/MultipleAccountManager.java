// Stand-in for the Amazon sign-in (MAP) API's MultipleAccountManager: records which registered account
// an app package uses (kept beside the account by the local sign-in service of MAPAccountManager).
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;

public class MultipleAccountManager {

    private final SharedPreferences mPrefs;

    public MultipleAccountManager(Context context) {
        mPrefs = MAPAccountManager.prefs(context);
    }

    public void setAccountMappings(String directedId, PackageMappingType mapping) {
        mPrefs.edit().putString("mapping." + mapping.mPackageName, directedId).apply();
    }

    public static class PackageMappingType {
        final String mPackageName;

        public PackageMappingType(String packageName) {
            mPackageName = packageName;
        }
    }
}
