/*
 * Each open or close builds one ObjectAnimator per item and plays them all as one AnimatorSet.
 * Each animator moves the view between the point that centres it on center and its stored x/y on
 * the arc, scaling and fading at the same time. Each item starts 30 ms after the one before.
 * Whole-menu runs first tell the menu its new state and report to the listener when done;
 * single-item runs do neither. The animating flag stays set for the whole run.
 */
package com.amazon.edu.dialog.widgets.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.amazon.edu.dialog.widgets.BottomCircularView;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the menu by moving each item from the action button's centre to its place on the arc
 * (growing and fading in), and closes it the opposite way.
 */
public class BottomCircularAnimationHandler extends MenuAnimationHandler {

    /**
     * Per-item duration in ms. With n items the set lasts DURATION + (n−1) × LAG_BETWEEN_ITEMS;
     * for 5 items that is 300 + 4 × 30 = 420 ms.
     */
    private static final int DURATION = 300;
    private static final int LAG_BETWEEN_ITEMS = 30;

    private BottomCircularView.MenuStateChangeListener mListener;

    public void setListener(BottomCircularView.MenuStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void animateMenuOpening(Point center) {
        // The menu learns the new state before any item moves.
        mMenu.stateChanged(ActionType.OPENING);
        animate(mMenu.getSubActionItems(), center, ActionType.OPENING, true);
    }

    @Override
    public void animateMenuClosing(Point center) {
        mMenu.stateChanged(ActionType.CLOSING);
        animate(mMenu.getSubActionItems(), center, ActionType.CLOSING, true);
    }

    public void animateSingleItemOpen(BottomCircularView.ItemView item, Point center) {
        // wholeMenu is false, so the menu state is left alone and the listener is not called at
        // the end.
        animate(singleItem(item), center, ActionType.OPENING, false);
    }

    public void animationSingleItemClose(BottomCircularView.ItemView item, Point center) {
        animate(singleItem(item), center, ActionType.CLOSING, false);
    }

    private List<BottomCircularView.ItemView> singleItem(BottomCircularView.ItemView item) {
        List<BottomCircularView.ItemView> items = new ArrayList<>(1);
        items.add(item);
        return items;
    }

    private void animate(final List<BottomCircularView.ItemView> items, Point center,
                         final ActionType actionType, final boolean wholeMenu) {
        setAnimating(true);
        boolean opening = actionType == ActionType.OPENING;
        List<Animator> animators = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            BottomCircularView.ItemView item = items.get(i);
            // View.X and View.Y are the top-left corner, so the centre point is shifted by half
            // the item's size. A 100×80 item centred on (500, 900) starts at (450, 860).
            float centerX = center.x - item.width / 2f;
            float centerY = center.y - item.height / 2f;
            // Visible for closing too, and it stays so until the set ends.
            item.view.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(item.view,
                    PropertyValuesHolder.ofFloat(View.X, opening ? centerX : item.x, opening ? item.x : centerX),
                    PropertyValuesHolder.ofFloat(View.Y, opening ? centerY : item.y, opening ? item.y : centerY),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, opening ? 0f : 1f, opening ? 1f : 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, opening ? 0f : 1f, opening ? 1f : 0f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, opening ? 0f : 1f, opening ? 1f : 0f));
            animator.setDuration(DURATION);
            // Item i waits i × 30 ms, so the first item starts at once.
            animator.setStartDelay((long) i * LAG_BETWEEN_ITEMS);
            // Opening overshoots a little past the arc position and settles back; closing eases in
            // and out.
            animator.setInterpolator(opening ? new OvershootInterpolator(0.9f) : new AccelerateDecelerateInterpolator());
            animators.add(animator);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setAnimating(false);
                // Closed items are hidden at the end; otherwise they would stay VISIBLE at scale 0
                // over the button centre.
                if (actionType == ActionType.CLOSING) {
                    for (BottomCircularView.ItemView item : items) {
                        item.view.setVisibility(View.INVISIBLE);
                    }
                }
                // The listener is optional; when it is null the end of the run is not reported.
                if (wholeMenu && mListener != null) {
                    if (actionType == ActionType.OPENING) {
                        mListener.onCircularViewOpened();
                    } else {
                        mListener.onCircularViewClosed();
                    }
                }
            }
        });
        set.start();
    }
}
