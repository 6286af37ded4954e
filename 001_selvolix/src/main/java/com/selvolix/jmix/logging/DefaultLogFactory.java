package com.selvolix.jmix.logging;

/**
 * The factory bound to {@link ILogFactory} by the logging module.
 */
public class DefaultLogFactory extends LogFactory {
}
