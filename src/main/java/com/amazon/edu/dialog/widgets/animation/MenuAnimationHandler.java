package com.amazon.edu.dialog.widgets.animation;

import android.graphics.Point;

import com.amazon.edu.dialog.widgets.BottomCircularView;

/**
 * Moves the items of a {@link BottomCircularView} out of and back into its action button.
 */
public abstract class MenuAnimationHandler {

    public enum ActionType {
        OPENING, CLOSING
    }

    protected BottomCircularView mMenu;
    private boolean mAnimating;

    public void setMenu(BottomCircularView menu) {
        mMenu = menu;
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    protected void setAnimating(boolean animating) {
        mAnimating = animating;
    }

    public abstract void animateMenuOpening(Point center);

    public abstract void animateMenuClosing(Point center);
}
