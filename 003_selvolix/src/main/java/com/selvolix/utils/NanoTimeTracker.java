/*
 * Measures the nanoseconds since the last start() on MkvDate's local nano clock, clamping a
 * negative difference to zero.
 */
package com.selvolix.utils;

public class NanoTimeTracker implements TimeTracker {
	
	private long lastNanos = 0;
	
	@Override
	public void start() {
		lastNanos = MkvDate.getLocalNanoTime();
	}
	
	@Override
	public long elapsed() {
		long elapsed = MkvDate.getLocalNanoTime() - lastNanos;
		return elapsed < 0 ? 0 : elapsed;
	}
}
