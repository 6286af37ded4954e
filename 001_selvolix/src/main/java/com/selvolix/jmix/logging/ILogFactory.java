/*
 * Creates a logger per category; LogFactory backs each with log4j.
 */
package com.selvolix.jmix.logging;

public interface ILogFactory {
	ILogger createLogger(String category);
}
