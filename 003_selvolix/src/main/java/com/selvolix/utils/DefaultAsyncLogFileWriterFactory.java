/*
 * Builds a new AsyncLogFileWriter on each call, passing every argument unchanged to its
 * constructor.
 */
package com.selvolix.utils;

import com.selvolix.mkv.WriteStatistics;

class DefaultAsyncLogFileWriterFactory implements AsyncLogFileWriterFactory {

	@Override
	public AsyncLogFileWriter create(
			AsyncLogFile dataOutput, String logFileName,
			int flushRate, long maxsize, WriteStatistics mkvWriteStats,
			TimeTracker logTimeTracker) {
		return new AsyncLogFileWriter(dataOutput, logFileName, flushRate, maxsize, mkvWriteStats,
				logTimeTracker);
	}

}
