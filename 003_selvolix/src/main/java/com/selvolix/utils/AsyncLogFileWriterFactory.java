/*
 * Declares a factory for AsyncLogFileWriter instances, taking buffer, file name, flush rate, size
 * limit, statistics and timer.
 */
package com.selvolix.utils;

import com.selvolix.mkv.WriteStatistics;

public interface AsyncLogFileWriterFactory {

	public abstract AsyncLogFileWriter create(
			AsyncLogFile dataOutput, String logFileName,
			int flushRate, long maxsize, WriteStatistics mkvWriteStats,
			TimeTracker logTimeTracker);

}
