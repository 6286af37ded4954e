package com.selvolix.jmix.logging.impl;

import com.selvolix.mkv.MkvLog;

/**
 * Holds the factory of the Mkv log and asks it at each use, so a restarted engine's log is
 * picked up.
 */
class LogHolder {

	private final IMkvLogFactory logFactory;

	LogHolder(final IMkvLogFactory logFactory) {
		this.logFactory = logFactory;
	}

	MkvLog getMkvLog() {
		return logFactory.getMkvLog();
	}
}
