/*
 * The strategy is a lambda that captures qName, loggerKey and logger. Each put builds one
 * medium-level chain and ends it.
 */
package com.selvolix.jmix.platform.publish.messagequeue.log;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.mkv.helper.MkvSupplyUtils;

/**
 * Logs each put as one entry under the supplier's key: queue, record, action, values and the
 * supplier's tokens.
 */
public final class MQEventsLoggingStrategyFactory implements IMQEventsLoggingStrategyFactory {

    /**
     * A private constructor, so instances come only from Builder.build().
     */
    private MQEventsLoggingStrategyFactory() {
    }

    @Override
    public IMQEventsLoggingStrategy create(final String qName, final String loggerKey, final ILogger logger) {
        return (supply, record, action, tokens) -> {
            // With the log4j logger, medium maps to DEBUG, so these entries appear only when debug
            // is enabled.
            logger.medium().key(loggerKey).action("Put")
                    .token("Queue", qName)
                    .token("Record", record)
                    .token("Action", action)
                    .token("Supply", MkvSupplyUtils.toString(supply));
            // The extra tokens are added to the same chain before end(), so they are written in
            // the same entry.
            for (IMQEventsLoggingStrategy.LogToken token : tokens)
                logger.token(token.name, token.value);
            logger.end();
        };
    }

    public static final class Builder {

        public MQEventsLoggingStrategyFactory build() {
            return new MQEventsLoggingStrategyFactory();
        }
    }
}
