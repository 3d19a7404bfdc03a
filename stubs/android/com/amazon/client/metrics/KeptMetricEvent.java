// Stand-in for the device metrics service's client (com.amazon.client.metrics): an event that keeps what it is given.
package com.amazon.client.metrics;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

class KeptMetricEvent implements MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<>();
    private final Map<String, Double> mTimers = new LinkedHashMap<>();
    private final Map<String, Long> mRunningTimers = new LinkedHashMap<>();
    private final Map<String, String> mStrings = new LinkedHashMap<>();

    KeptMetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    @Override
    public synchronized void addCounter(String name, double value) {
        mCounters.put(name, value);
    }

    @Override
    public synchronized void incrementCounter(String name, double delta) {
        Double old = mCounters.get(name);
        mCounters.put(name, (old == null ? 0 : old) + delta);
    }

    @Override
    public synchronized void addTimer(String name, double millis) {
        mTimers.put(name, millis);
    }

    @Override
    public synchronized void startTimer(String name) {
        mRunningTimers.put(name, SystemClock.elapsedRealtime());
    }

    @Override
    public synchronized void stopTimer(String name) {
        Long start = mRunningTimers.remove(name);
        if (start != null) {
            mTimers.put(name, (double) (SystemClock.elapsedRealtime() - start));
        }
    }

    @Override
    public synchronized void removeTimer(String name) {
        mRunningTimers.remove(name);
        mTimers.remove(name);
    }

    @Override
    public synchronized void addString(String name, String value) {
        mStrings.put(name, value);
    }

    @Override
    public synchronized void clear() {
        mCounters.clear();
        mTimers.clear();
        mRunningTimers.clear();
        mStrings.clear();
    }

    synchronized boolean isEmpty() {
        return mCounters.isEmpty() && mTimers.isEmpty() && mStrings.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return mProgram + "/" + mSource + " counters=" + mCounters + " timers=" + mTimers + " strings=" + mStrings;
    }
}
