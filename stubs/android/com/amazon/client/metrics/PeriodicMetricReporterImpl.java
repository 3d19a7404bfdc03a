// Stand-in for the device metrics service's client (com.amazon.client.metrics): records its tracked events
// through the factory once per period and clears them.
package com.amazon.client.metrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeriodicMetricReporterImpl implements PeriodicMetricReporter {
    private final MetricsFactory mFactory;
    private final List<MetricEvent> mTracked = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService mScheduler;

    public PeriodicMetricReporterImpl(MetricsFactory factory, String program, String source) {
        mFactory = factory;
    }

    @Override
    public MetricEvent createTrackedMetricEvent(String program, String source) {
        MetricEvent event = mFactory.createConcurrentMetricEvent(program, source);
        mTracked.add(event);
        return event;
    }

    @Override
    public synchronized void startRecordingPeriodically(long period, TimeUnit unit) {
        if (mScheduler != null) {
            return;
        }
        mScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PeriodicMetricReporter");
            t.setDaemon(true);
            return t;
        });
        mScheduler.scheduleAtFixedRate(this::recordAll, period, period, unit);
    }

    private void recordAll() {
        for (MetricEvent event : mTracked) {
            if (event instanceof KeptMetricEvent && ((KeptMetricEvent) event).isEmpty()) {
                continue;
            }
            mFactory.record(event);
            event.clear();
        }
    }
}
