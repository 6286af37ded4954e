/*
 * Hands out loggers in the IONBOT category that stay silent until the Mkv engine has started.
 */
package com.selvolix.robotframework.ionbotlibrary.base;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.platform.util.IJmixLogFactory;

public class IonBotLogFactory implements IJmixLogFactory {

	@Override
	public final ILogger createLogger() {
		return new MkvStatusAwareLogger("IONBOT");
	}

}
