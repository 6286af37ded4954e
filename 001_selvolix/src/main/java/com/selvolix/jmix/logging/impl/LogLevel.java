package com.selvolix.jmix.logging.impl;

import org.apache.log4j.Level;

/**
 * Logging detail levels, most detailed first. The Mkv level is the log_threshold value that
 * enables a level; each level maps to the log4j level it lets through.
 */
public enum LogLevel {
	HIGH(3, Level.TRACE), MEDIUM(2, Level.DEBUG), LOW(1, Level.INFO), NONE(0, Level.OFF);

	private final int mkvIntLevel;
	private final Level log4JLevel;

	private LogLevel(final int mkvIntLevel, final Level log4JLevel) {
		this.mkvIntLevel = mkvIntLevel;
		this.log4JLevel = log4JLevel;
	}

	public int getMkvIntLevel() {
		return mkvIntLevel;
	}

	public Level getLog4JLevel() {
		return log4JLevel;
	}

	/**
	 * INFO and above give LOW, DEBUG gives MEDIUM, anything finer gives HIGH.
	 */
	public static LogLevel valueOfLog4JLevel(final Level level) {
		if (level.isGreaterOrEqual(Level.INFO))
			return LOW;
		return level.isGreaterOrEqual(Level.DEBUG) ? MEDIUM : HIGH;
	}
}
