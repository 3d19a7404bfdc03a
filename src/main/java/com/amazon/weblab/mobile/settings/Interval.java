/*
 * A duration kept with its unit and converted to milliseconds on demand; a negative duration or a
 * null unit is rejected, and TimeUnit.toMillis saturates at Long.MAX_VALUE, so 1 hour gives
 * 3,600,000.
 */
package com.amazon.weblab.mobile.settings;

import java.util.concurrent.TimeUnit;

/**
 * A length of time.
 */
public class Interval {
    private final long mDuration;
    private final TimeUnit mUnit;

    public Interval(long duration, TimeUnit unit) {
        if (duration < 0) {
            throw new IllegalArgumentException("duration can't be negative");
        }
        if (unit == null) {
            throw new IllegalArgumentException("unit can't be null");
        }
        mDuration = duration;
        mUnit = unit;
    }

    public long toMillis() {
        return mUnit.toMillis(mDuration);
    }
}
