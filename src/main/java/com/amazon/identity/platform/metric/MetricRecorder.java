/*
 * Declares operations for counting, timing and flushing metrics; some methods take a request id
 * and data path to name their event, while others do not.
 */
package com.amazon.identity.platform.metric;

public interface MetricRecorder {
	public void recordCounters(String totalCounter, String... subcounters);
	public void countOnce(String counter);
	public void incrementCounter(String counter, double delta);
	public MetricTimer createTimer(String requestId);
	public void recordTimer(String requestId, String dataPath, long millisecond);
	public void recordCounterEvent(String requestId, String dataPath,
	                               String... subcounters);
	public void flush();
}
