package com.selvolix.jmix.logging;

import com.selvolix.jmix.logging.impl.LogThresholdPropertyImpl;
import com.selvolix.jmix.logging.impl.MkvAppender;
import com.selvolix.mkv.Mkv;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Creates loggers that write through log4j, one log4j logger per category.
 */
@Keep
@KeepPublicClassMemberNames
public class LogFactory implements ILogFactory {

	private static final String APPENDER_NAME = "MKV";

	@Override
	public ILogger createLogger(final String category) {
		return new Log4JLogger(Logger.getLogger(category));
	}

	/**
	 * Sends log4j output to the Mkv log and registers the log_threshold property, which sets the
	 * level of the root logger. Called after every start of the engine and by DefaultLogFactory;
	 * the appender is added once.
	 */
	public static synchronized void init() {
		final Logger root = Logger.getRootLogger();
		if (root.getAppender(APPENDER_NAME) == null) {
			final MkvAppender appender = new MkvAppender();
			appender.setName(APPENDER_NAME);
			appender.setLayout(new PatternLayout("%c %m"));
			root.addAppender(appender);
		}
		final LogThresholdPropertyImpl threshold = new LogThresholdPropertyImpl();
		threshold.setLogLevelChangeListener(level -> root.setLevel(level.getLog4JLevel()));
		Mkv.getInstance().getProperties().registerProperty(threshold);
		root.setLevel(threshold.getValue().getLog4JLevel());
	}
}
