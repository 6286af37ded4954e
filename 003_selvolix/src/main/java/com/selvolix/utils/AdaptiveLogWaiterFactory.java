/*
 * Declares a factory that builds an AdaptiveLogWaiter from statistics, space checker, timer, wait
 * limit, throughput floor and waiter counter.
 */
package com.selvolix.utils;

import com.selvolix.mkv.WriteStatistics;

import java.util.concurrent.atomic.AtomicInteger;

public interface AdaptiveLogWaiterFactory {

	public AdaptiveLogWaiter create(WriteStatistics logIOStats,
			BitAccessor spaceChecker, TimeTracker timeTracker,
			long adaptLogMaxSyncWait, long adaptLogMinDiskThroughput,
			AtomicInteger waitingLoggingThreadsCount);

}
