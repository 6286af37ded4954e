package com.selvolix.jmix.logging;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Builds one log entry per chain: a level, key, action, tokens and a throwable, written by
 * {@link #end()}. The low level is the least detailed and is always shown; medium and high add
 * detail.
 */
@Keep
@KeepPublicClassMemberNames
public interface ILogger {
	ILogger key(String key);

	ILogger action(CharSequence action);

	ILogger token(String name, CharSequence value);

	ILogger token(String name, boolean value);

	ILogger token(String name, char value);

	ILogger token(String name, int value);

	ILogger token(String name, long value);

	ILogger token(String name, float value);

	ILogger token(String name, double value);

	ILogger token(String name, Object value);

	ILogger low();

	ILogger low(TracePriority priority);

	ILogger medium();

	ILogger high();

	ILogger throwable(Throwable throwable);

	void end();

	boolean isLowLevelEnabled();

	boolean isMediumLevelEnabled();

	boolean isHighLevelEnabled();
}
