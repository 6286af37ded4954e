/*
 * Thread-safe counter issuing request ids from 1 upward, wrapping back to 1 instead of going
 * negative.
 */
package com.selvolix.mkv.onbehalfof.impl;

public class RequestIdGenerator {

	private static final int	INITIAL_ID	= 1;

	private int					currentId	= INITIAL_ID;

	public RequestIdGenerator() {
	}

	public synchronized int next() {
		int result = currentId;
		// At Integer.MAX_VALUE the increment overflows to a negative value, so that call returns
		// MAX_VALUE and the next returns 1.
		if (++currentId < INITIAL_ID) {
			currentId = INITIAL_ID;
		}
		return result;
	}
}
