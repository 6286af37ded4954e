package com.selvolix.utils.management;

import com.selvolix.mkv.MkvLog;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Finds threads deadlocked on monitors or locks and writes them to the log.
 */
public class ThreadMonitor {
	private final MkvLog log;

	public ThreadMonitor(MkvLog log) {
		this.log = log;
	}

	/**
	 * Logs each deadlocked thread with its stack (when there is a log).
	 * @return true if a deadlock was found.
	 */
	public boolean findDeadlock() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		long[] ids = bean.findDeadlockedThreads();
		if (ids == null)
			return false;
		if (log != null)
			for (ThreadInfo ti : bean.getThreadInfo(ids, true, true))
				log.add("PSH::Deadlock " + ti);
		return true;
	}
}
