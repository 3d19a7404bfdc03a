/*
 * Works like the average color model but uses the REPRESENTATIVE_BITMAP_COLOR file: one integer
 * color per image url, with -1 returned when none is stored.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

public class PersistentRepresentativeBitmapColorModel extends BasePersistentData {

    public PersistentRepresentativeBitmapColorModel(Context context) {
        super(context, PersistentDataType.REPRESENTATIVE_BITMAP_COLOR);
    }

    public void setColor(String url, int color) {
        writeInteger(url, color);
    }

    public int getColor(String url) {
        return getInteger(url);
    }
}
