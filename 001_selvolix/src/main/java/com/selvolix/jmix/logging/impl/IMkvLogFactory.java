package com.selvolix.jmix.logging.impl;

import com.selvolix.mkv.MkvLog;

public interface IMkvLogFactory {
	/**
	 * @return the log to write to, or null while no engine runs
	 */
	MkvLog getMkvLog();
}
