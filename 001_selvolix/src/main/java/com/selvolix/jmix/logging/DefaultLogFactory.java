package com.selvolix.jmix.logging;

/**
 * The factory bound to {@link ILogFactory} by the logging module. Created once the engine runs, it
 * sends log4j output to the Mkv log as the engine's start does for the keyword layer.
 */
public class DefaultLogFactory extends LogFactory {

	public DefaultLogFactory() {
		init();
	}
}
