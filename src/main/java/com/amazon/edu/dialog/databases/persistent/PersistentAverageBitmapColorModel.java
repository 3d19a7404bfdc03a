/*
 * Caches one integer color per image url in the AVERAGE_BITMAP_COLOR file; getColor returns -1 for
 * a url with no stored color.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

public class PersistentAverageBitmapColorModel extends BasePersistentData {

    public PersistentAverageBitmapColorModel(Context context) {
        super(context, PersistentDataType.AVERAGE_BITMAP_COLOR);
    }

    public void setColor(String url, int color) {
        writeInteger(url, color);
    }

    public int getColor(String url) {
        return getInteger(url);
    }
}
