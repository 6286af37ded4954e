/*
 * Receives each new threshold level; LogFactory's listener sets log4j's root level from it.
 */
package com.selvolix.jmix.logging.impl;

public interface ILogLevelChangeListener {
	void update(LogLevel level);
}
