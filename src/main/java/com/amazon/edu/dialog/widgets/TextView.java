/*
 * Text view that picks its typeface from boolean XML attributes in the order bold, light, medium,
 * heavy, falling back to regular. The chosen font must already be loaded, or construction throws.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.amazon.edu.dialog.R;

public class TextView extends android.widget.TextView {
    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Not run in layout editor previews, which keep the platform typeface.
        if (!isInEditMode()) {
            TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.TextView);
            // Flags are read by styleable positions 0 to 3, taken as bold, light, medium and
            // heavy.
            boolean isBold = custom.getBoolean(0, false);
            boolean isLight = custom.getBoolean(1, false);
            boolean isMedium = custom.getBoolean(2, false);
            boolean isHeavy = custom.getBoolean(3, false);
            custom.recycle();

            if (isBold) {
                setTypeface(EmberTypeface.BOLD);
            } else if (isLight) {
                setTypeface(EmberTypeface.LIGHT);
            } else if (isMedium) {
                setTypeface(EmberTypeface.MEDIUM);
            } else if (isHeavy) {
                setTypeface(EmberTypeface.HEAVY);
            } else {
                setTypeface(EmberTypeface.REGULAR);
            }
        }
    }

    public void setTypeface(EmberTypeface typeface) {
        setTypeface(typeface.getTypeface());
    }
}
