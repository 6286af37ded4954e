/*
 * Log4j appender that forwards each event to an MkvLog, mapping the Log4j level to the Mkv integer
 * level and formatting the message with the configured layout.
 */
package com.selvolix.jmix.logging.impl;

import com.selvolix.mkv.MkvLog;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

@Keep
@KeepPublicClassMemberNames
public final class MkvAppender extends AppenderSkeleton {

    private final LogHolder logHolder;

    MkvAppender(final IMkvLogFactory logFactory) {
	this.logHolder = new LogHolder(logFactory);
    }

    public MkvAppender() {
	this(new MkvLogFactoryImpl());
    }

    @Override
    public void close() {
    }

    @Override
    protected void append(final LoggingEvent event) {
	MkvLog mkvLog = logHolder.getMkvLog();
	// Events are dropped silently while the holder has no MkvLog.
	if (mkvLog == null) {
	    return;
	}

	final int mkvLevel = LogLevel.valueOfLog4JLevel(event.getLevel())
		.getMkvIntLevel();
	// requiresLayout returns true, so a layout is expected here. The formatted text is trimmed of
	// leading and trailing whitespace, such as a line separator added by the layout.
	final String message = this.getLayout().format(event).trim();

	// An attached throwable is passed to MkvLog as a separate argument rather than being folded
	// into the message text.
	if (event.getThrowableInformation() != null) {
	    mkvLog.add(mkvLevel, message, event.getThrowableInformation()
		    .getThrowable());
	} else {
	    mkvLog.add(mkvLevel, message);
	}
    }

    @Override
    public boolean requiresLayout() {
	return true;
    }
}
