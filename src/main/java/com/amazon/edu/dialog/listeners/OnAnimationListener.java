package com.amazon.edu.dialog.listeners;

import android.view.animation.Animation;

/**
 * An animation listener whose callbacks do nothing unless overridden
 */
public class OnAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
