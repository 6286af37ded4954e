/*
 * Wraps a jmix logger that is created only once IonBotRepository reports the engine as started.
 * Every call first runs checkEngineStatus, forwards to the inner logger, stores whatever that call
 * returns, and then returns this wrapper, so a whole chain keeps passing through the status check.
 * When the engine is reported as stopped, the inner logger is dropped and a new one is made on the
 * next call after a restart. Exceptions from the inner logger are swallowed, so logging never
 * fails the caller.
 */
package com.selvolix.robotframework.ionbotlibrary.base;

import com.selvolix.jmix.logging.ILogFactory;
import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.LogFactory;
import com.selvolix.jmix.logging.TracePriority;
import com.selvolix.robotframework.ionbotlibrary.keywords.IonBotRepository;

/**
 * 
 * An {@link ILogger} implementation which only logs if an Mkv engine is
 * started. This is achieved, by deferring the creation of the underlying logger
 * instance until the engine has been started.
 * 
 */
public class MkvStatusAwareLogger implements ILogger {

	/**
	 * One factory is shared by all instances and is used only to create the inner logger.
	 */
	private static final ILogFactory JMIX_FACTORY;
	static {
		JMIX_FACTORY = new LogFactory();
	}
	private final String category;
	/**
	 * The inner logger is null while no engine runs. It also holds the chain built so far, because
	 * each fluent call replaces it with the object the delegate returns.
	 */
	private ILogger logger = null;

	public MkvStatusAwareLogger(final String cat) {
		category = cat;
	}

	/**
	 * This returns true only when the engine is started, and it creates the inner logger on the
	 * first call that finds it running. If it finds the engine stopped, it discards any partly
	 * built message.
	 */
	private boolean checkEngineStatus() {
		boolean res = false;
		if (!IonBotRepository.isStarted()) {
			/* Deactivate logger facility if Mkv engine has not been started yet */
			logger = null;
			res = false;
		} else {
			if (logger == null) {
				/*
				 * Now that engine has been correctly started define the logging facility which is aware of mkv engine
				 * state
				 */
				logger = JMIX_FACTORY.createLogger(category);
			}
			res = true;
		}
		return res;
	}

	@Override
	public ILogger action(final CharSequence action) {
		// This is the pattern every fluent method follows: check the status, delegate, store the
		// result, and return this. An exception from the factory or the delegate is caught and
		// ignored.
		try {
			if (checkEngineStatus()) {
				logger = logger.action(action);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public void end() {
		try {
			if (checkEngineStatus()) {
				// If the engine stopped between key() and end(), the check has already cleared the
				// inner logger, so the message is lost without any error.
				logger.end();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public ILogger high() {
		try {
			if (checkEngineStatus()) {
				logger = logger.high();
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public boolean isHighLevelEnabled() {
		// The level queries answer false both while no engine is running and when the inner logger
		// throws.
		try {
			if (!checkEngineStatus()) {
				return false;
			}
			return logger.isHighLevelEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isLowLevelEnabled() {
		try {
			if (!checkEngineStatus()) {
				return false;
			}
			return logger.isLowLevelEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isMediumLevelEnabled() {
		try {
			if (!checkEngineStatus()) {
				return false;
			}
			return logger.isMediumLevelEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public ILogger key(final String key) {
		try {
			if (checkEngineStatus()) {
				logger = logger.key(key);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger low() {
		try {
			if (checkEngineStatus()) {
				logger = logger.low();
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger low(TracePriority priority) {
		try {
			if (checkEngineStatus()) {
				logger = logger.low(priority);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger medium() {
		try {
			if (checkEngineStatus()) {
				logger = logger.medium();
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger throwable(Throwable throwable) {
		try {
			if (checkEngineStatus()) {
				logger = logger.throwable(throwable);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger token(final String name, final CharSequence value) {
		try {
			if (checkEngineStatus()) {
				logger = logger.token(name, value);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger token(final String name, final boolean value) {
		try {
			if (checkEngineStatus()) {
				logger = logger.token(name, value);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger token(final String name, final char value) {
		try {
			if (checkEngineStatus()) {
				logger = logger.token(name, value);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger token(final String name, final int value) {
		try {
			if (checkEngineStatus()) {
				logger = logger.token(name, value);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger token(final String name, final long value) {
		try {
			if (checkEngineStatus()) {
				logger = logger.token(name, value);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger token(final String name, final float value) {
		try {
			if (checkEngineStatus()) {
				logger = logger.token(name, value);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public ILogger token(final String name, final double value) {
		try {
			if (checkEngineStatus()) {
				logger = logger.token(name, value);
			}
		} catch (Exception e) {
		}
		return this;
	}

	/**
	 * Object values, such as the event passed by the application listener, are handed to the inner
	 * logger unchanged.
	 */
	@Override
	public ILogger token(final String name, final Object value) {
		try {
			if (checkEngineStatus()) {
				logger = logger.token(name, value);
			}
		} catch (Exception e) {
		}
		return this;
	}
}
