/*
 * Implements IJmixLogFactory by asking a new LogFactory for a logger of category "JMIX" on every
 * call.
 */
package com.selvolix.jmix.platform.util;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.LogFactory;

/**
 * Creates loggers of the JMIX category.
 */
public class JmixLogFactory implements IJmixLogFactory {

	@Override
	public ILogger createLogger() {
		return new LogFactory().createLogger("JMIX");
	}
}
