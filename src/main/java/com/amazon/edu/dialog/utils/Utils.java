/*
 * Converts between px and dp and queries installed accessibility services. It relies on one static
 * Context shared by all instances. init stores the first Application it receives, and later calls
 * are ignored. The accessibility checks return false or empty when no context is set. The two unit
 * conversions have no null check, so init must run before them. The voice checks list every
 * installed service, then ask the AccessibilityManager once per id whether that service is enabled
 * with spoken, audible or braille feedback.
 */
package com.amazon.edu.dialog.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Static, so a context set through any Utils instance is seen by all of them.
     */
    private static Context mContext;

    /**
     * Only the first non-null call takes effect, so later calls cannot replace the stored context.
     */
    public void init(Application context) {
        if (mContext == null) {
            mContext = context;
        }
    }

    public float pxToDp(float px) {
        Resources resources = mContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Divides by density relative to 160 dpi. Example: at 320 dpi the factor is 2, so 100 px
        // becomes 50 dp.
        return px / (metrics.densityDpi / 160f);
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // The cast truncates the result. Example: 3 dp at density 1.5 gives 4.5, which becomes 4
        // px.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Returns whether accessibility is enabled in the system
     */
    public boolean isVoiceAccessibilityEnabled() {
        Collection<String> ids = getInstalledAccessibilityServices();
        for (String id : ids) {
            // The flags are OR-ed into one mask, so a service enabled with any of the three
            // feedback types makes this return true.
            if (isAccessibilityEnabled(id, AccessibilityServiceInfo.FEEDBACK_SPOKEN
                    | AccessibilityServiceInfo.FEEDBACK_AUDIBLE
                    | AccessibilityServiceInfo.FEEDBACK_BRAILLE)) {
                return true;
            }
        }

        return false;
    }

    public boolean isVoiceViewEnabled() {
        Collection<String> ids = getInstalledAccessibilityServices();
        for (String id : ids) {
            if (isAccessibilityEnabled(id, AccessibilityServiceInfo.FEEDBACK_SPOKEN
                    | AccessibilityServiceInfo.FEEDBACK_AUDIBLE
                    | AccessibilityServiceInfo.FEEDBACK_BRAILLE)
                    && id.contains("com.amazon")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the service with the given id is enabled for the targeted feedback type
     */
    public boolean isAccessibilityEnabled(String id, int feedbackType) {
        boolean accessibilityEnabled = false;
        // If we don't have a context yet, we can't do anything.
        if (null != mContext) {
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> accessibilityServices =
                    accessibilityManager.getEnabledAccessibilityServiceList(feedbackType);
            for (AccessibilityServiceInfo service : accessibilityServices) {
                if (id.equals(service.getId())) {
                    accessibilityEnabled = true;
                    break;
                }
            }
        } else {
            Log.e(TAG, "Null context isAccessibilityEnabled");
        }

        return accessibilityEnabled;
    }

    /**
     * Returns an iterable list of the accessibility services installed on the device
     */
    public List<String> getInstalledAccessibilityServices() {
        List<String> ids;
        if (null == mContext) {
            Log.e(TAG, "Null context getInstalledAccessibilityServices");
            // With no context the list is empty, so callers that loop over it return false.
            ids = Collections.emptyList();
        } else {
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

            List<AccessibilityServiceInfo> accessibilityServices =
                    accessibilityManager.getInstalledAccessibilityServiceList();

            ids = new ArrayList<>();
            for (AccessibilityServiceInfo service : accessibilityServices) {
                ids.add(service.getId());
            }
        }

        return ids;
    }
    

}
