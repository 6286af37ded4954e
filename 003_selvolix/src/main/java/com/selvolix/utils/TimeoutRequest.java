/*
 * Pairs a listener with an absolute System.nanoTime deadline. Requests are ordered by deadline and
 * then by sequence, so a sorted set keeps requests with equal deadlines as separate entries.
 */
package com.selvolix.utils;

import com.selvolix.mkv.events.MkvTimeoutListener;

/**
 * Internal timeout request
 */
public class TimeoutRequest implements Comparable{
	/**
	 * Callback for TimeOut
	 */
	private MkvTimeoutListener listener;

	/**
	 * The time at which the request expires
	 */
	private long deadline;

	/**
	 * Sequence number
	 */
	private long sequence;

	TimeoutRequest(MkvTimeoutListener listener, long timeoutNanos, long id) {
		this.listener = listener;
		deadline = System.nanoTime() + timeoutNanos;
		sequence = id;
	}

	MkvTimeoutListener getListener() {
		return listener;
	}

	boolean isExpired(long now) {
		// The test is strict, so a request is not yet expired at exactly its deadline.
		return now > deadline;
	}

	long remainingNanos(long now) {
		return deadline - now;
	}

	@Override
	public int compareTo(Object other) {
		TimeoutRequest req = ((TimeoutRequest) other);
		long diff = this.deadline - req.deadline;

		if (diff == 0L)
			diff = sequence - req.sequence;

		// The long difference is reduced to its sign rather than cast to int, since a cast could
		// change the sign.
		if (diff > 0L)
			return 1;
		else if (diff < 0L)
			return -1;
		else
			return 0;
	}
}
