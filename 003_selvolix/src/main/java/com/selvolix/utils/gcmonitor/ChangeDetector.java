package com.selvolix.utils.gcmonitor;

/**
 * Reports a change once per change, since each call compares against the previous call.
 */
public interface ChangeDetector {
	/**
	 * @return whether the observed value has changed since the last call
	 */
	boolean hasChanged();
}
