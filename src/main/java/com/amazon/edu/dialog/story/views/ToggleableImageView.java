/*
 * Switches an image view between two drawables and two content descriptions read from custom XML
 * attributes, so that the picture and its spoken label change together in setState. The other
 * constructors chain to the three-argument one, which reads the attributes once; no on/off state
 * is stored, so setState must be called to show either image.
 */
package com.amazon.edu.dialog.story.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;

public class ToggleableImageView extends ImageView{

    private final CharSequence mOffContentDescription;
    private final CharSequence mOnContentDescription;
    private final Drawable mOnDrawable;
    private final Drawable mOffDrawable;

    public ToggleableImageView(final Context context) {
        this(context, null);
    }

    public ToggleableImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // TypedArray returns null for an attribute missing from the XML, so setState can then set
        // a null drawable or a null description.
        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ToggleableImageView, 0, 0);
        try {
            mOnDrawable = arr.getDrawable(R.styleable.ToggleableImageView_onSrc);
            mOffDrawable = arr.getDrawable(R.styleable.ToggleableImageView_offSrc);

            mOnContentDescription = arr.getString(R.styleable.ToggleableImageView_onContentDescription);
            mOffContentDescription = arr.getString(R.styleable.ToggleableImageView_offContentDescription);
        }
        finally {
            // recycle() sits in finally so the TypedArray is released even if reading an attribute
            // throws.
            arr.recycle();
        }
    }

    public void setState(boolean on) {
        setImageDrawable(on ? mOnDrawable : mOffDrawable);
        setContentDescription(on ? mOnContentDescription : mOffContentDescription);
    }
}
