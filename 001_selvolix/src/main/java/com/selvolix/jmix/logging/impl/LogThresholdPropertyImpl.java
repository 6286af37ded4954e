/*
 * Exposes the log_threshold integer property as a LogLevel, defaulting to the integer level of
 * LogLevel.LOW. Accepted new values are forwarded to a registered level-change listener. getValue
 * reads the IMkv properties on every call rather than caching the value.
 */
package com.selvolix.jmix.logging.impl;

import com.selvolix.mkv.properties.MkvIntProperty;
import com.selvolix.mkv_wrappers.IMkv;
import com.selvolix.mkv_wrappers.impl.DynamicMkvImpl;

public class LogThresholdPropertyImpl extends MkvIntProperty implements
        ILogThresholdProperty {

    private ILogLevelChangeListener levelChangeListener;
    private final IMkv mkv;
    final static String PROPERTY_NAME = "log_threshold";
    private static final int DEFAULT_LEVEL = LogLevel.LOW.getMkvIntLevel();

    /**
     * The package-private constructor allows a different IMkv to be supplied; the public one uses
     * DynamicMkvImpl.
     */
    LogThresholdPropertyImpl(final IMkv mkv) {
        super(PROPERTY_NAME, DEFAULT_LEVEL, "The logging level.");
        this.mkv = mkv;
    }

    public LogThresholdPropertyImpl() {
        this(new DynamicMkvImpl());
    }

    @Override
    public final LogLevel getValue() {
        return toLogLevel(readIntProperty(PROPERTY_NAME, DEFAULT_LEVEL));
    }

    /**
     * Returns the first constant, in LogLevel declaration order, whose integer level is at most
     * iLevel, so the declaration order decides which level is chosen. If no constant qualifies,
     * the result is NONE.
     */
    private LogLevel toLogLevel(final int iLevel) {
        for (LogLevel ll : LogLevel.values()) {
            if (iLevel >= ll.getMkvIntLevel())
                return ll;
        }
        return LogLevel.NONE;
    }

    private int readIntProperty(final String key, final int defaultValue) {
        try {
            // Only a NumberFormatException falls back to the default; any other failure propagates
            // to the caller.
            return mkv.getProperties().getIntProperty(key);
        } catch (final NumberFormatException nfe) {
            return defaultValue;
        }
    }

    @Override
    public final boolean acceptValue(final String value) {
        // With no listener registered, any value is accepted, even non-numeric text. With a
        // listener, unparsable text is rejected and the listener is not called.
        if (this.levelChangeListener != null) {
            final LogLevel level;
            try {
                level = toLogLevel(Integer.parseInt(value));
            } catch (final NumberFormatException nfe) {
                return false;
            }
            this.levelChangeListener.update(level);
        }
        return true;
    }

    @Override
    public final void setLogLevelChangeListener(
            final ILogLevelChangeListener listener) {
        this.levelChangeListener = listener;
    }
}
