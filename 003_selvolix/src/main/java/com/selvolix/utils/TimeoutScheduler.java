package com.selvolix.utils;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.events.MkvTimeoutListener;
import com.selvolix.mkv.qos.MkvQoS;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * A scheduler for setting program specific timeouts.
 */
public class TimeoutScheduler {

	/**
	 * Reference to the mkv instance that provided the timer thread.
	 */
	private final Mkv mkv;

	/**
	 * The sequence number to disambiguate entries with the same deadline by
	 * insertion order.
	 */
	private long sequenceCounter;

	/**
	 * Pending requests, ordered by deadline and then by sequence number.
	 */
	private final TreeSet requests;
	private final Thread thread;

	/**
	 * Creates the scheduler and starts its timer thread.
	 * 
	 * @param mkv
	 *            An instance mkv that provides the timer thread.
	 * @param name
	 *            The name of the scheduler thread.
	 */
	public TimeoutScheduler(Mkv mkv, String name) {
		this.sequenceCounter = 0L;
		this.requests = new TreeSet();
		this.mkv = mkv;

		thread = mkv.getMkvThread(MkvQoS.ThreadCategory.TIMER, new TimeoutLoop());
		thread.setName(name);
		thread.start();
	}

	/**
	 * Stop the scheduler.
	 */
	public void stop() {
		// The loop returns at its next interrupt check or from the interrupted wait; requests
		// still pending are never run.
		thread.interrupt();
	}

	/**
	 * Schedule a timer request
	 */
	public TimeoutRequest schedule(MkvTimeoutListener listener,
			long timeoutNanos) {
		synchronized (requests) {
			TimeoutRequest req = new TimeoutRequest(listener, timeoutNanos,
					sequenceCounter++);
			requests.add(req);

			// Wake the loop only when the new request becomes the earliest; otherwise its current
			// wait already ends no later than needed.
			if (requests.first() == req)
				requests.notify();

			return req;
		}
	}

	/**
	 * Safely remove a timer request from the scheduler.
	 */
	public void cancel(TimeoutRequest request) {
		synchronized (requests) {
			requests.remove(request);
		}
	}

	/**
	 * Flush the timer requests from the scheduler.
	 */
	public void clearAll() {
		synchronized (requests) {
			requests.clear();
		}
	}

	/**
	 * Waits for the earliest deadline and runs the expired callbacks.
	 */
	class TimeoutLoop implements Runnable {

		@Override
		public void run() {
			ArrayList expired = new ArrayList();

			while (true) {
				long now;

				synchronized (requests) {
					try {
						// Check for interruption
						if (Thread.interrupted())
							return;

						// Check that there is something to wait on
						if (requests.isEmpty()) {
							// Nothing pending: wait at most a second, or less if schedule
							// notifies.
							requests.wait(1000 /* millis */);
						} else {
							long towait = ((TimeoutRequest) requests.first())
									.remainingNanos(System.nanoTime());

							if (towait > 0L) {
								// Splits the remaining nanoseconds for wait: 2,500,000 ns becomes
								// 2 ms plus 500,000 ns.
								requests.wait(towait / 1000000 /* millis */,
										(int) (towait % 1000000) /* nanos */);
							}
						}
					} catch (InterruptedException x) {
						return;
					}

					now = System.nanoTime();

					// Collect the expired requests
					while (!requests.isEmpty()) {
						TimeoutRequest front = (TimeoutRequest) requests
								.first();

						if (front.isExpired(now)) {
							expired.add(front);
							requests.remove(front);
						} else {
							break;
						}
					}
				}

				// Execute and remove the expired events
				for (int i = 0; i < expired.size(); ++i) {
					TimeoutRequest req = (TimeoutRequest) expired.get(i);

					try {
						// Callbacks run outside the lock, so a listener can schedule or cancel
						// without blocking the loop. A request already collected still fires even
						// if cancelled now. Throwables are swallowed so one listener cannot end
						// the thread.
						req.getListener().onTimeout();
					} catch (Throwable t) {
					}

				}
				expired.clear();
			}
		}
	}
}
