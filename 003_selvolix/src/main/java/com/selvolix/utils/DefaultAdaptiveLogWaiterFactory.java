/*
 * Builds a new AdaptiveLogWaiter on each call by passing every argument unchanged to its
 * six-argument constructor, including the supplied wait limit and throughput floor.
 */
package com.selvolix.utils;

import com.selvolix.mkv.WriteStatistics;

import java.util.concurrent.atomic.AtomicInteger;

class DefaultAdaptiveLogWaiterFactory implements AdaptiveLogWaiterFactory {

	@Override
	public AdaptiveLogWaiter create(WriteStatistics logIOStats,
			BitAccessor spaceChecker, TimeTracker timeTracker,
			long adaptLogMaxSyncWait, long adaptLogMinDiskThroughput,
			AtomicInteger waitingLoggingThreadsCount) {
		return new AdaptiveLogWaiter(logIOStats, spaceChecker, timeTracker, 
				adaptLogMaxSyncWait, adaptLogMinDiskThroughput,
				waitingLoggingThreadsCount);
	}

}
