/*
 * Abstract base that pairs a TransformationType with a border color and size, which subclasses
 * read in transform; the setters can change the border after construction.
 */
package com.amazon.edu.dialog.bitmaps.transformation;

import android.graphics.Bitmap;

public abstract class BitmapTransformation {
    protected static final int DEFAULT_BORDER_COLOR = 0;
    protected static final float DEFAULT_BORDER_SIZE = 0f;

    public static enum TransformationType { CIRCLE, ROUNDED_CORNER, ROUNDED, NONE }

    private final TransformationType mType;
    protected int borderColor;
    protected float borderSize;

    /**
     * The key is only the type name, so instances that differ in border settings share a key.
     */
    @SuppressWarnings("unused")
    public String key() { return mType.name(); }

    public BitmapTransformation(final TransformationType type, final int borderColor, final float borderSize) {
        mType = type;
        this.borderColor = borderColor;
        this.borderSize = borderSize;
    }

    public abstract Bitmap transform(Bitmap bitmap);

    public TransformationType getType() { return mType; }

    public void setBorderColor(final int borderColor) { this.borderColor = borderColor; }

    public void setBorderSize(final float borderSize) { this.borderSize = borderSize; }
}
