/*
 * Static helpers for views. They convert dp and sp to pixels through the display metrics, parse
 * colours from hex strings with black as the fallback, look up drawables with the theme applied,
 * and play a short press-like scale animation.
 */
package com.amazon.edu.dialog.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.amazon.edu.dialog.listeners.OnAnimationListener;

public class UiUtils {

    private static final String TAG = "UiUtils";

    private static final float REBOUND_SCALE = 0.9f;
    private static final int REBOUND_DURATION_MS = 100;

    public static int dipToPx(Resources resources, float dip) {
        // Rounded to whole pixels: 16 dp gives 32 px at density 2.0 and 24 px at density 1.5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics()));
    }

    public static float spToPx(Resources resources, float sp) {
        // Left as a float, and scaled by the user's font scale as well as the density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    /**
     * @param hex colour as "RRGGBB" or "AARRGGBB", with or without a leading '#'
     */
    public static int colorFromHexString(String hex) {
        try {
            // Adds the '#' that Color.parseColor needs for hex. A null or malformed string throws
            // inside the try and yields black; a five-digit string is one case.
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (RuntimeException e) {
            Log.e(TAG, "Invalid colour: " + hex);
            return Color.BLACK;
        }
    }

    /**
     * @param alpha opacity from 0 (transparent) to 1 (opaque)
     */
    public static int colorFromHexString(String hex, float alpha) {
        int color = colorFromHexString(hex);
        // The alpha argument replaces any alpha given in hex; for example, 0.5 × 255 = 127.5
        // rounds to 128.
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * @param resId a drawable or colour resource
     */
    public static void setBackground(Context context, View view, @DrawableRes int resId) {
        setBackground(view, getDrawable(context, resId));
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static Drawable getDrawable(Context context, @DrawableRes int resId) {
        // Passing the context's theme lets theme attributes inside the drawable resolve.
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    /**
     * Shrinks the view briefly and lets it spring back, then reports through the listener
     */
    public static void reboundAnimation(View view, OnAnimationListener listener) {
        ScaleAnimation animation = new ScaleAnimation(1f, REBOUND_SCALE, 1f, REBOUND_SCALE,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(REBOUND_DURATION_MS);
        // One repeat in REVERSE mode plays the shrink and then the grow, about the view's centre.
        // The whole rebound takes 2 × 100 = 200 ms and ends at full size.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
