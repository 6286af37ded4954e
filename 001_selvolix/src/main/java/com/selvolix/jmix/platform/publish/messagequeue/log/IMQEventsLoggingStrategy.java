package com.selvolix.jmix.platform.publish.messagequeue.log;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

/**
 * Logs the events of a queue supplier.
 */
public interface IMQEventsLoggingStrategy {

    /**
     * record and action are null for puts without them; tokens are added to the entry.
     */
    void logPut(MkvSupply supply, String record, MkvMQAction action, Iterable<LogToken> tokens) throws MkvException;

    /**
     * A name and value added to a log entry.
     */
    final class LogToken {
        final String name;
        final Object value;

        private LogToken(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public static LogToken of(String name, Object value) {
            return new LogToken(name, value);
        }
    }
}
