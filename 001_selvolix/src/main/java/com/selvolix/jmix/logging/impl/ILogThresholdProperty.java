package com.selvolix.jmix.logging.impl;

/**
 * The run-time logging threshold and the listener told of its changes.
 */
public interface ILogThresholdProperty {
	LogLevel getValue();

	void setLogLevelChangeListener(ILogLevelChangeListener listener);
}
