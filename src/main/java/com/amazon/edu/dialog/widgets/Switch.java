/*
 * Switch whose typeface is chosen from boolean XML attributes in the order bold, light, medium,
 * falling back to regular; the first true flag wins. The fonts come from the cached font enum, so
 * their init must have run before one of these is inflated.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.amazon.edu.dialog.R;

public class Switch extends SwitchCompat {
    public Switch(Context context) {
        super(context);
        init(null);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        // Skipped in layout editor previews, where the switch keeps its default typeface.
        if (!isInEditMode()) {
            boolean isBold = false;
            boolean isLight = false;
            boolean isMedium = false;
            if (attrs != null) {
                TypedArray custom = getContext().obtainStyledAttributes(attrs, R.styleable.Switch);
                // Attributes are read by positions 0, 1 and 2 of the styleable array, taken here
                // as bold, light and medium.
                isBold = custom.getBoolean(0, false);
                isLight = custom.getBoolean(1, false);
                isMedium = custom.getBoolean(2, false);
                custom.recycle();
            }

            if (isBold) {
                setTypeface(EmberTypeface.BOLD);
            } else if (isLight) {
                setTypeface(EmberTypeface.LIGHT);
            } else if (isMedium) {
                setTypeface(EmberTypeface.MEDIUM);
            } else {
                setTypeface(EmberTypeface.REGULAR);
            }
        }
    }

    /**
     * Throws IllegalStateException if that font has not been initialised.
     */
    public void setTypeface(EmberTypeface typeface) {
        setTypeface(typeface.getTypeface());
    }
}
