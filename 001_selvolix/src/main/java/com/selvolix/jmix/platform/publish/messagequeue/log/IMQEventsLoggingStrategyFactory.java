/*
 * Builds the put-logging strategy for one queue from its name, key and logger.
 */
package com.selvolix.jmix.platform.publish.messagequeue.log;

import com.selvolix.jmix.logging.ILogger;

public interface IMQEventsLoggingStrategyFactory {

    IMQEventsLoggingStrategy create(String qName, String loggerKey, ILogger logger);
}
