package com.selvolix.utils;

/**
 * elapsed() is only meaningful after start(); the callers here restart it before each measurement.
 */
public interface TimeTracker {
	/**
	 * Reference point to compute the elapsed time.
	 */
	public void start();
	/**
	 * @return the time in nanoseconds elapsed from the start()
	 * method call.
	 */
	public long elapsed();
}
