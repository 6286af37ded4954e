/*
 * Logs the Mkv application's lifecycle events as they are delivered to it, using a logger from
 * IonBotLogFactory. The started event also reports a version read from a classpath properties
 * file. Equality is by class alone, so any two instances of this listener compare equal and share
 * one hash code.
 */
package com.selvolix.robotframework.ionbotlibrary.base;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.robotframework.ionbotlibrary.application.MkvApplicationEvent;
import com.selvolix.robotframework.ionbotlibrary.application.MkvApplicationListener;
import com.selvolix.robotframework.ionbotlibrary.keywords.IonBotRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * An IonBotLibraryApplicationListener which hosts the implementation
 * of the {@link MkvApplicationListener} callback.
 * 
 */
public class IonBotLibraryApplicationListener implements MkvApplicationListener {

	private static final String LOGGER_KEY = "IONBOTLIBRARY";
	private final ILogger logger;

	public IonBotLibraryApplicationListener() {
		// The factory returns an MkvStatusAwareLogger, so nothing written here is kept while
		// IonBotRepository reports that no engine is running.
		logger = new IonBotLogFactory().createLogger();
	}

	@Override
	public void onApplicationEvent(MkvApplicationEvent evt) {

		switch (evt.intValue()) {
		case MkvApplicationEvent.APPLICATION_STARTED_code:
			// The version file is read again on every started event, and the key then reads, for
			// example, "IONBOTLIBRARY {UNKNOWN}" when the file is absent.
			logger.low().key(LOGGER_KEY + " {" + getVersion() + "}").action("started").end();
			logger.low().key(LOGGER_KEY).action("Mkv engine started").end();
			break;
		case MkvApplicationEvent.APPLICATION_STOPPING_code:
			logger.low().key(LOGGER_KEY).action("stopping Mkv engine").end();
			logger.low().key(LOGGER_KEY).action("stopping").end();
			break;
		case MkvApplicationEvent.APPLICATION_START_FAILED_code:
			logger.low().key(LOGGER_KEY).action("start failed").end();
			break;
		// A stopped event is matched but writes no message.
		case MkvApplicationEvent.APPLICATION_STOPPED_code:
			
			break;
		default:
			// Unmatched event codes are logged with the event object itself as the token value.
			logger.low().key(LOGGER_KEY).action("Application event notified").token("Event", evt).end();
		}

	}

	/**
	 * Two listeners are equal when they are of the same class.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}
		// Only an exact class match counts, so an instance of a subclass is not equal to an
		// instance of this class.
		return obj.getClass().equals(this.getClass());
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	private static String getVersion() {
		final String path = "/ionbotlibrary.properties";
		String res = "UNKNOWN";

		// The leading slash makes the lookup start from the classpath root, even though
		// IonBotRepository's class is used to find it.
		final InputStream stream = IonBotRepository.class.getResourceAsStream(path);
		if (stream == null) {
			return res;
		}
		final Properties props = new Properties();
		try {
			props.load(stream);
			// The result is null if the file has no version key, and "UNKNOWN" is kept if load
			// throws.
			res = (String) props.get("version");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in the finally block whether or not load succeeded.
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

}
