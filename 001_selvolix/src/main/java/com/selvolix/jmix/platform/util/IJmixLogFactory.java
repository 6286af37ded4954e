/*
 * Contract for obtaining an ILogger; JmixLogFactory implements it for the JMIX category.
 */
package com.selvolix.jmix.platform.util;

import com.selvolix.jmix.logging.ILogger;

public interface IJmixLogFactory {
	ILogger createLogger();
}
