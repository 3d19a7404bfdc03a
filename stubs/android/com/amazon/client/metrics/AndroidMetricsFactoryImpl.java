// Stand-in for the device metrics service's client (com.amazon.client.metrics): nothing is uploaded,
// each recorded event (its counters, timers and strings) is written to the log.
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "MetricsFactory";
    private static AndroidMetricsFactoryImpl sInstance;

    public static synchronized MetricsFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new KeptMetricEvent(program, source);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String program, String source) {
        // every event of this stand-in is synchronized
        return new KeptMetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
    }
}
