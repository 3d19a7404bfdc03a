package com.amazon.identity.platform.metric;

import com.amazon.client.metrics.MetricEvent;

// A MetricTimer that adds its time, in milliseconds since it was made, to a metric event when stopped.
public class EventTimer implements MetricTimer {
	private final MetricEvent mEvent;
	private final long mStartNanos = System.nanoTime();
	private String mName;
	private long mElapsedMs = -1;

	public EventTimer(MetricEvent event, String name) {
		mEvent = event;
		mName = name;
	}

	@Override
	public void recordTime() {
		mElapsedMs = (System.nanoTime() - mStartNanos) / 1000000;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}

	@Override
	public void stop() {
		if (mElapsedMs < 0) {
			recordTime();
		}
		mEvent.addTimer(mName, mElapsedMs);
	}
}
