package com.amazon.edu.dialog.widgets;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.amazon.edu.dialog.utils.Theme;

import java.util.List;

/**
 * Draws a loading indicator into the view it is given and animates it; subclasses say what
 * to draw and how it moves.
 */
public abstract class BaseLoadingController {

    private View mTarget;

    public void setTarget(View target) {
        mTarget = target;
    }

    public int getHeight() {
        return mTarget == null ? 0 : mTarget.getHeight();
    }

    public void postInvalidate() {
        if (mTarget != null) {
            mTarget.postInvalidate();
        }
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract List<Animator> createAnimation();

    /**
     * Mirrors the indicator for a message on the given side.
     */
    public abstract void reverse(Theme.Align align);
}
