package com.selvolix.jmix.logging.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.MkvLogManager;

/**
 * Gives the engine's JMIX log file, opening it on first use.
 */
class MkvLogFactoryImpl implements IMkvLogFactory {

	private static final String LOG_NAME = "JMIX";

	@Override
	public MkvLog getMkvLog() {
		final Mkv mkv = Mkv.getInstance();
		if (mkv == null)
			return null;
		final MkvLogManager logManager = mkv.getLogManager();
		final MkvLog log = logManager.getLogFile(LOG_NAME);
		return log != null ? log : logManager.createLogFile(LOG_NAME);
	}
}
