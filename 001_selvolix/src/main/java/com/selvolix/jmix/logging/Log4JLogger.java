/*
 * Collects key, action and tokens as space-separated text in the calling thread's entry, and
 * writes that text as one log4j event when end() is called. The level methods only overwrite the
 * entry's level, so the last one called before end() decides. end() drops the thread's entry, so
 * the next chain on that thread starts again at INFO with empty text and no throwable.
 */
package com.selvolix.jmix.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ILogger over a log4j logger. Each thread builds its own entry, so calls made in separate
 * statements still form one entry. Low is INFO (or the priority given), medium DEBUG, high TRACE.
 */
final class Log4JLogger implements ILogger {

	private static final class Entry {
		Level level = Level.INFO;
		final StringBuilder text = new StringBuilder();
		Throwable throwable;
	}

	private final Logger logger;
	private final ThreadLocal<Entry> entry = ThreadLocal.withInitial(Entry::new);

	Log4JLogger(final Logger logger) {
		this.logger = logger;
	}

	/**
	 * A space goes only between parts, never before the first. For example, key "K", action "Put"
	 * and token a=1 give "K Put a {1}".
	 */
	private ILogger append(final Object part) {
		final StringBuilder text = entry.get().text;
		if (text.length() > 0)
			text.append(' ');
		text.append(part);
		return this;
	}

	private ILogger level(final Level level) {
		entry.get().level = level;
		return this;
	}

	@Override
	public ILogger key(final String key) {
		return append(key);
	}

	@Override
	public ILogger action(final CharSequence action) {
		return append(action);
	}

	@Override
	public ILogger token(final String name, final CharSequence value) {
		// A null value is concatenated as "null", so it is written rather than skipped.
		return append(name + " {" + value + "}");
	}

	@Override
	public ILogger token(final String name, final boolean value) {
		return token(name, String.valueOf(value));
	}

	@Override
	public ILogger token(final String name, final char value) {
		return token(name, String.valueOf(value));
	}

	@Override
	public ILogger token(final String name, final int value) {
		return token(name, String.valueOf(value));
	}

	@Override
	public ILogger token(final String name, final long value) {
		return token(name, String.valueOf(value));
	}

	@Override
	public ILogger token(final String name, final float value) {
		return token(name, String.valueOf(value));
	}

	@Override
	public ILogger token(final String name, final double value) {
		return token(name, String.valueOf(value));
	}

	@Override
	public ILogger token(final String name, final Object value) {
		return token(name, String.valueOf(value));
	}

	@Override
	public ILogger low() {
		return level(Level.INFO);
	}

	@Override
	public ILogger low(final TracePriority priority) {
		// Any priority other than ERROR, null included, logs at INFO.
		return level(priority == TracePriority.ERROR ? Level.ERROR : Level.INFO);
	}

	@Override
	public ILogger medium() {
		return level(Level.DEBUG);
	}

	@Override
	public ILogger high() {
		return level(Level.TRACE);
	}

	@Override
	public ILogger throwable(final Throwable throwable) {
		entry.get().throwable = throwable;
		return this;
	}

	@Override
	public void end() {
		final Entry e = entry.get();
		// The entry is removed before logging, so it is reset even if the log call throws, and no
		// old text reaches the next chain on this thread.
		entry.remove();
		logger.log(e.level, e.text.toString(), e.throwable);
	}

	@Override
	public boolean isLowLevelEnabled() {
		// These checks ask log4j directly, so callers can skip building a chain that the logger's
		// effective level would drop.
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isMediumLevelEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isHighLevelEnabled() {
		return logger.isTraceEnabled();
	}
}
