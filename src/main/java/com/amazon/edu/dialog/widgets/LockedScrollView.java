/*
 * Scroll view that ignores touch scrolling. It never intercepts touches meant for its children,
 * and it declines ACTION_DOWN, so it does not receive the rest of a gesture that starts on it.
 * Scrolling can still be driven from code.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockedScrollView extends ScrollView {
    public LockedScrollView(Context context) {
        this(context, null);
    }

    public LockedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return false;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
