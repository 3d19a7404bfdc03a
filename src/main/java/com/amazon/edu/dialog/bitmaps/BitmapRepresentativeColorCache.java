/*
 * Finds one display color for a bitmap, keyed by its url. A color stored through
 * PersistentRepresentativeBitmapColorModel is returned at once. Otherwise an AsyncTask counts
 * every pixel off the main thread, picks the most frequent color that is not too light (and, when
 * dark is disallowed, not too dark), stores it and hands it to the callback in onPostExecute.
 * Lightness is an integer YIQ luma from 0 to 255. A null url or bitmap, an API level below
 * Lollipop, a recycled bitmap or a runtime exception while reading pixels all end in Color.BLACK.
 */
package com.amazon.edu.dialog.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.amazon.edu.dialog.databases.persistent.PersistentRepresentativeBitmapColorModel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Retrieves and stores the representative color of a given bitmap into a cache or database store
 */
public class BitmapRepresentativeColorCache {
    /**
     * Because this equals Color.BLACK, a computed black result looks the same as a failure and is
     * never stored.
     */
    public static final int DEFAULT_COLOR = Color.BLACK;

    private static final String TAG = "BitmapAverageColorCache";

    private final PersistentRepresentativeBitmapColorModel mPersistentColors;

    public interface BitmapColorComputedCallback {
        void onColorComputed(int color);
    }

    public BitmapRepresentativeColorCache(Context context) {
        mPersistentColors = new PersistentRepresentativeBitmapColorModel(context);
    }

    public void getRepresentativeBitmapColor(final String url, final Bitmap bitmap, final BitmapColorComputedCallback callback) {
        getRepresentativeBitmapColor(url, bitmap, true, callback);
    }

    /**
     * The callback runs synchronously on the caller's thread for an early exit or a stored hit,
     * and otherwise later from onPostExecute.
     */
    public void getRepresentativeBitmapColor(final String url, final Bitmap bitmap, final boolean allowBlack, final BitmapColorComputedCallback callback) {
        if(url == null || bitmap == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callback.onColorComputed(Color.BLACK);
            return;
        }

        // The value -1 is treated as no stored color. It cannot clash with a computed color:
        // Color.rgb(255, 255, 255) is -1, but white's luma of 255 is rejected as too light.
        final int color = mPersistentColors.getColor(url);
        // A stored dark color is reused only when dark is allowed; otherwise the color is
        // recomputed with the dark filter.
        if(color != -1 && (allowBlack || !isTooDark(color))) {
            callback.onColorComputed(color);
        } else {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    final Integer color = bitmap.isRecycled() ? Color.BLACK : calculateRepresentativeBitmapColor(bitmap, allowBlack);
                    // Only results computed with dark allowed are stored, so stored values carry
                    // no darkness filter.
                    if (color != DEFAULT_COLOR && allowBlack) {
                        mPersistentColors.setColor(url, color);
                    }
                    return color;
                }

                @Override
                protected void onPostExecute(Integer color) {
                    callback.onColorComputed(color);
                }
            }.execute();
        }
    }

    private int calculateRepresentativeBitmapColor(final Bitmap bitmap, final boolean allowBlack) {
        if(bitmap.isRecycled()) {
            return DEFAULT_COLOR;
        }

        try {
            // Keys are exact ARGB values, so pixels that differ only in alpha are counted as
            // different colors.
            final Map<Integer, ColorCount> colorCount = new HashMap<Integer, ColorCount>();

            for (int y = 0; y < bitmap.getHeight(); ++y) {
                // Recycling is checked per row and per pixel because the bitmap is read on a
                // background thread.
                if(bitmap.isRecycled()) {
                    return DEFAULT_COLOR;
                }

                for (int x = 0; x < bitmap.getWidth(); ++x) {
                    if(bitmap.isRecycled()) {
                        return DEFAULT_COLOR;
                    }

                    final int pixelVal = bitmap.getPixel(x, y);
                    if(!colorCount.containsKey(pixelVal)) {
                        colorCount.put(pixelVal, new ColorCount(pixelVal));
                    }
                    colorCount.get(pixelVal).count++;
                }
            }

            if(colorCount.isEmpty()) {
                return DEFAULT_COLOR;
            }

            final SortedSet<ColorCount> orderedCount = new TreeSet<ColorCount>(new Comparator<ColorCount>() {
                @Override
                public int compare(ColorCount colorCount, ColorCount colorCount2) {
                    final int result = new Integer(colorCount2.count).compareTo(colorCount.count);
                    // Tie-break on the color so that colors with equal counts are not dropped from the set
                    return result != 0 ? result : Integer.compare(colorCount.color, colorCount2.color);
                }
            });

            orderedCount.addAll(colorCount.values());

            //Find the palette color with the highest occurrence. Omit near-white colors, and too-dark colors unless allowed.
            final Iterator<ColorCount> iter = orderedCount.iterator();
            int colorIndex = 0;
            // Only the 50 most frequent colors are tried. For example, with 20 white and 10 red
            // pixels, white comes first and is rejected (luma 255), then red is returned (luma
            // 76).
            while(iter.hasNext() && colorIndex < 50) {
                final ColorCount curColor = iter.next();

                //Otherwise continue with the next-most prevalent color
                if((allowBlack || !isTooDark(curColor.color)) && !isTooLight(curColor.color)) {
                    // Dropping alpha makes every computed result opaque.
                    return Color.rgb(Color.red(curColor.color), Color.green(curColor.color), Color.blue(curColor.color));
                }

                colorIndex++;
            }

            return DEFAULT_COLOR;
        } catch (RuntimeException e) {
            // Exceptions thrown while reading pixels are logged, and the method then falls through
            // to the default color.
            Log.e(TAG, "Exception getting bitmap average: " + e);
        }

        return DEFAULT_COLOR;
    }

    private boolean isTooLight(final int color) {
        return calculateYiq(color) >= 153;
    }

    private boolean isTooDark(final int color) {
        return calculateYiq(color) <= 50;
    }

    /**
     * Weights are 299, 587 and 114 per thousand. Pure green gives 149 (not too light), and pure
     * blue gives 29 (too dark).
     */
    private int calculateYiq(final int color) {
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        return ((red * 299) + (green * 587) + (blue * 114)) / 1000;
    }

    /**
     * Mutable counter, so the map entry is incremented in place.
     */
    private class ColorCount {
        public int color;
        public int count;

        public ColorCount(final int color) {
            this.color = color;
            count = 0;
        }
    }
}
