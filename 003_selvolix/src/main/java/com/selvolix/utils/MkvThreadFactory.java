package com.selvolix.utils;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.qos.MkvQoS;

/**
 * Wrapper around the Mkv.getMkvThread() method for the AsyncLogFile to use.
 */
class MkvThreadFactory implements ThreadProvider {

	private final Mkv mkv;

	public MkvThreadFactory(Mkv mkv) {
		this.mkv = mkv;
	}

	/**
	 * Thread creator
	 */
	@Override
	public Thread newThread(MkvQoS.ThreadCategory category, AsyncLogFileWriter writer) {
		// The category argument is ignored; threads are always created in the LOG category.
		return mkv.getMkvThread(MkvQoS.ThreadCategory.LOG, writer);
	}
}
