/*
 * Records metrics through the Android metrics factory. One concurrent event, created at
 * construction from the data path and request id, collects everything from the counter methods and
 * from the timers that createTimer returns. That event reaches the factory only when flush records
 * it and then clears it for reuse. Methods that take a request id and data path instead build a
 * new event per call and record it at once.
 */
package com.amazon.identity.platform.metric;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

class MetricReporter implements MetricRecorder {
	private static final String TAG = MetricReporter.class.getName();
	private final MetricsFactory mMetricsFactory;
	private final MetricEvent mConcurrentEvent;

	MetricReporter(Context context, String dataPath, String requestId) {
		mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
		mConcurrentEvent = mMetricsFactory.createConcurrentMetricEvent(dataPath, requestId);
	}

	@Override
	public void recordCounterEvent(String requestId, String dataPath, String... subcounters) {
		MetricEvent event = createEvent(dataPath, requestId);
		for (String counter : subcounters) {
			event.incrementCounter(counter, 1);
		}
		mMetricsFactory.record(event);
	}

	@Override
	public void recordTimer(String requestId, String dataPath, long millisecond) {
		MetricEvent event = createEvent(dataPath, requestId);
		event.addTimer(requestId, millisecond);
		mMetricsFactory.record(event);
	}

	private MetricEvent createEvent(String dataPath, String requestId) {
		return mMetricsFactory.createMetricEvent(dataPath, requestId);
	}

	@Override
	public void recordCounters(String totalCounter, String... subcounters) {
		mConcurrentEvent.addCounter(totalCounter, 1);
		if (subcounters != null) {
			for (String counter : subcounters) {
				// Each subcounter also counts under a joined name, so recordCounters("login",
				// "ok") adds 1 to login and 1 to login:ok.
				mConcurrentEvent.addCounter(totalCounter + ":" + counter, 1);
			}
		}
	}

	@Override
	public void countOnce(String counter) {
		mConcurrentEvent.incrementCounter(counter, 1);
	}

	/**
	 * For example, a delta of 0.26 becomes round(2.6) = 3, then 0.3.
	 */
	@Override
	public void incrementCounter(String counter, double delta) {
		// The delta is rounded to one decimal place.
		mConcurrentEvent.incrementCounter(counter, (double) Math.round(10 * delta) / 10);
	}

	@Override
	public MetricTimer createTimer(String requestId) {
		return new EventTimer(
				mConcurrentEvent, requestId);
	}

	@Override
	public void flush() {
		mMetricsFactory.record(mConcurrentEvent);
		mConcurrentEvent.clear();
	}
}
