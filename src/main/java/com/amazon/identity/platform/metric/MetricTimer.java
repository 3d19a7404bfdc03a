package com.amazon.identity.platform.metric;

// A timer that starts when made: recordTime() takes the elapsed time, setName() names it (e.g. once the
// outcome is known) and stop() records it under its name.
public interface MetricTimer {
	public void recordTime();
	public void setName(String name);
	public void stop();
}
