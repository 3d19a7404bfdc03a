package com.amazon.edu.dialog.widgets.animation;

import android.view.animation.Interpolator;

/**
 * Overshoots and settles like a spring: a cosine wave whose amplitude decays over the animation.
 */
public class BounceInterpolator implements Interpolator {

    private final double mAmplitude;
    private final double mFrequency;

    public BounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1);
    }
}
