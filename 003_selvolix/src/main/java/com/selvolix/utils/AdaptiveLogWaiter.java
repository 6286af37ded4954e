package com.selvolix.utils;

import com.selvolix.mkv.WriteStatistics;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Waits for log buffer space, bounded by time, and stops waiting early when measured disk
 * throughput is too low to catch up.
 */
public class AdaptiveLogWaiter {
	
	/**
	 * The default value of the adaptLogMaxSyncWaitNanos parameter: five seconds, in nanoseconds.
	 */
	public static final long DEFAULT_MAX_SYNC_WAIT_MSECS = 5 * 1000 * 1000 * 1000L;
	/**
	 * The default value of minDiskThroughput parameter.
	 */
	public static final long DEFAULT_MIN_DISK_THROUGHPUT = 2 * 1000 * 1000L;
	private final WriteStatistics logIOStats;
	private final BitAccessor spaceChecker;
	private final TimeTracker timeTracker;
	private final long maxSyncWaitNanos;
	private final long minDiskThroughput;
	private long waitNanos = 0L;
	private long lastThroughput = 0L;
	private final AtomicInteger waitingThreadsCount;

	public AdaptiveLogWaiter(WriteStatistics logIOStats,
			BitAccessor spaceChecker, TimeTracker timeTracker,
			AtomicInteger waitingLoggingThreadsCount) {
		this(logIOStats, spaceChecker, timeTracker, DEFAULT_MAX_SYNC_WAIT_MSECS, DEFAULT_MIN_DISK_THROUGHPUT, waitingLoggingThreadsCount);
	}
	
	/**
	 * Constructor for AdaptiveLogWaiter.
	 * @param logIOStats the logging IO statistics
	 * @param spaceChecker allow checking of bit capacity of a logging buffer
	 * @param timeTracker allow tracking of elapsed time
	 * @param adaptLogMaxSyncWaitNanos The maximum waiting interval for synchronization, in nanoseconds
	 * @param adaptLogMinDiskThroughput the minimum disk bandwidth to start waiting
	 * @param waitingLoggingThreadsCount the number of threads synchronizing
	 * the logging.
	 */
	public AdaptiveLogWaiter(WriteStatistics logIOStats, BitAccessor spaceChecker, TimeTracker timeTracker,
			long adaptLogMaxSyncWaitNanos, long adaptLogMinDiskThroughput,
			AtomicInteger waitingLoggingThreadsCount) {
		this.logIOStats = logIOStats;
		this.spaceChecker = spaceChecker;
		this.timeTracker = timeTracker;
				
		this.maxSyncWaitNanos = adaptLogMaxSyncWaitNanos;
		this.minDiskThroughput = adaptLogMinDiskThroughput;
		this.waitingThreadsCount = waitingLoggingThreadsCount;
	}

	/**
	 * Try to lower the elapsed time of synchronization observing a desired
	 * disk throughput. 
	 */
	public boolean tryInsert(int towrite) {
		boolean waitingStarted = false;
		boolean canInsertIntoLogBuffer;
		// Reset on each call so getWaitMillis reports only this attempt.
		this.waitNanos = 0;
		do {
			canInsertIntoLogBuffer = spaceChecker.isSet(towrite);
			// A maxSyncWaitNanos of zero or less disables waiting: waitNanos stays 0 and the loop
			// condition fails after one check.
			if (!canInsertIntoLogBuffer && this.maxSyncWaitNanos > 0) {
				long lastLogThroughputTmp = this.logIOStats
						.getBytesPerSecond();
				// A zero reading keeps the previous throughput rather than treating the disk as
				// stalled.
				if (lastLogThroughputTmp > 0)
					this.lastThroughput = lastLogThroughputTmp;
				// A known throughput below the minimum ends the wait at once, with the insert
				// still refused.
				if (this.lastThroughput != 0
						&& this.lastThroughput < this.minDiskThroughput) {
					break;
				}
				// The timer starts at the first refusal, so time spent before that is not counted.
				if (!waitingStarted) {
					waitingStarted = true;
					this.timeTracker.start();
				}
				spaceChecker.set(200);
				// The loop ends once space is available, this elapsed value reaches
				// maxSyncWaitNanos, or the thread is interrupted.
				this.waitNanos = this.timeTracker.elapsed();
			}
		} while (!canInsertIntoLogBuffer
				&& this.waitNanos < this.maxSyncWaitNanos
				&& !Thread.currentThread().isInterrupted());
		// Both outcomes, success and timeout, are recorded together with the wait time.
		this.logIOStats.recordSync(canInsertIntoLogBuffer,
				this.getWaitMillis(), this.getWaitingThreads());
		return canInsertIntoLogBuffer;
	}

	/**
	 * Return the last recorded disk throughput.
	 * @return the last recorded disk throughput.
	 */
	public long getLastThroughput () {
		return this.lastThroughput;
	}
	
	/**
	 * 
	 * @return the milliseconds waited.
	 */
	public long getWaitMillis() {
		// Truncates toward zero: 2,500,000 ns gives 2 ms.
		return (long) (this.waitNanos / 1.0e6); 
	}

	public int getWaitingThreads() {
		return this.waitingThreadsCount.get();
	}
}
