package com.selvolix.utils;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Date;
import java.util.TimeZone;

/**
 * This class contains various methods to compute localtime, UTC time and the time zone
 * offset.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvDate {
	/**
	 * One calculator per thread, created the first time that thread uses it.
	 */
	private static final ThreadLocal localTimeCalc = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return new TimeOffsetCalculator();
		}
	};

	/**
	 * Keep this declared above currentTimeZoneOffsetMinutes: static fields initialize in source
	 * order, and that field's initializer reads this one. Each thread captures the default zone on
	 * first use and keeps it even if the default changes later.
	 */
	private static final ThreadLocal threadTimeZone = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return TimeZone.getDefault();
		}
	};

	private static Long cachedLocalOffset = null;
	private static Long cachedUtcOffset = null;

	static long localOffset(long t) {
		return ((TimeOffsetCalculator) localTimeCalc.get()).getOffsetMillis(t);
	}

	/* computed once, on first call */
	static long cachedLocalOffsetFor(long t) {
		// The t of later calls is ignored, so the offset stays the one for the first instant seen,
		// even across a daylight-saving change.
		if (cachedLocalOffset == null) {
			cachedLocalOffset = ((TimeOffsetCalculator) localTimeCalc.get()).getOffsetMillis(t);
		}
		return cachedLocalOffset;
	}

	private static long utcOffset(long t) {
		return ((TimeOffsetCalculator) localTimeCalc.get()).refreshOffset(t);
	}

	/* computed once, on first call */
	static long cachedUtcOffsetFor(long t) {
		// As with the local offset, t is ignored after the first call.
		if (cachedUtcOffset == null) {
			cachedUtcOffset = ((TimeOffsetCalculator) localTimeCalc.get()).refreshOffset(t);
		}
		return cachedUtcOffset;
	}

	private static final ThreadLocal nanoTimeSource = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return new TimestampProvider();
		}
	};

	/**
	 * Returns the local nano time from the current thread's timestamp provider.
	 * 
	 * @return local time in ns (it is NOT adjusted for UTC/GMT)
	 */
	public static final long getLocalNanoTime() {
		return ((TimestampProvider) nanoTimeSource.get()).now();
	}

	/**
	 * Returns the optimized nano ticks from the current thread's timestamp provider.
	 */
	static final long currentNanoTicks() {
		return ((TimestampProvider) nanoTimeSource.get()).nowOptimized();
	}

	/**
	 * Returns the system time (in ms) corrected by the local offset.
	 */
	public static final long getLocaltime() {
		long now = System.currentTimeMillis();
		now += MkvDate.localOffset(now);
		return now;
	}

	/**
	 * Returns the system time (in ms) corrected by the cached local offset.
	 */
	public static final long getOptimizedLocaltime() {
		long now = System.currentTimeMillis();
		now += MkvDate.cachedLocalOffsetFor(now);
		return now;
	}

	/**
	 * Returns the given time (in ms) corrected by the local offset.
	 * 
	 * @param t
	 */
	public static final long getLocaltime(long t) {
		t += MkvDate.localOffset(t);
		return t;
	}

	/**
	 * Converts a local timestamp (in ms) into an UTC timestamp.
	 * 
	 * @param t
	 *            the timestamp to change
	 */
	public static final long getUTCtime(long t) {
		t -= MkvDate.utcOffset(t);
		return t;
	}

	/**
	 * Converts a local nanotimestamp into an UTC nanotimestamp.
	 * 
	 * @param t
	 *            the local nanotimestamp
	 */
	public static final long getUTCNanoTime(long t) {

		// The offset is looked up in ms, so t is scaled down to ms and the result back up to ns.
		// An offset of 3600000 ms removes 3600000000000 ns.
		t -= MkvDate.utcOffset(t / 1000000L) * 1000000L;

		return t;
	}

	/**
	 * Converts a local nanotimestamp into an UTC nanotimestamp using the cached offset.
	 * 
	 * @param t
	 *            the local nanotimestamp
	 */
	static final long subtractCachedUtcNanoOffset(long t) {

		t -= MkvDate.cachedUtcOffsetFor(t / 1000000L) * 1000000L;

		return t;
	}

	/**
	 * For a description look at getUTCNanoTime(long t)
	 */
	public static final long getUTCNanoTime() {
		return getUTCNanoTime(getLocalNanoTime());
	}

	public static final long getOptimizedUTCNanoTime() {
		return subtractCachedUtcNanoOffset(currentNanoTicks());

	}

	/**
	 * Returns the local time of day as an int in the format HHmmss followed by hundredths of a
	 * second.
	 * 
	 * @return hhmmssdd
	 */
	public static final int getLTimestamp() {

		long ctime = getLocaltime();
		// Example: a local time of day of 13:45:07.891 gives 13450789. Hundredths are truncated,
		// and whole days are dropped by the modulo 24.
		int milliseconds = (int) Math.abs(ctime % 1000);
		int seconds = (int) Math.abs(ctime / 1000);
		int minutes = seconds / 60;
		int hours = minutes / 60;
		seconds %= 60;
		minutes %= 60;
		hours %= 24;

		return hours * 1000000 + minutes * 10000 + seconds * 100 + milliseconds / 10;
	}

	/**
	 * Returns the local nano time of day in the format HHmmss followed by six digits of
	 * microseconds.
	 * 
	 * @return HHmmSSssssss
	 */
	public static final long getMicroTimestamp() {

		long n = getLocalNanoTime();

		// Example: 13:45:07.123456 into the day gives 134507123456. Digits below a microsecond are
		// dropped.
		long mu = (n / 1000) % 1000000;
		long s = (n / 1000000000) % 60;
		long m = (n / 1000000000L / 60L) % 60;
		long h = (n / 1000000000L / 3600L) % 24;

		return mu + 1000000 * s + m * 100000000 + h * 10000000000l;
	}

	/**
	 * Format time given as millis as a String in the format "HH:mm:ss:sss". Negative times give
	 * an empty String.
	 * 
	 * @param time
	 * @return String localtime
	 */
	public static final String formatTime(long time) {
		// Example: 3723004 gives "01:02:03:004". Hours wrap at 24, so whole days are not shown.
		if (time < 0) {
			return "";
		}
		StringBuffer stime = new StringBuffer(12);
		int milliseconds = (int) Math.abs(time % 1000);
		int seconds = (int) Math.abs(time / 1000);
		int minutes = seconds / 60;
		int hours = minutes / 60;
		seconds %= 60;
		minutes %= 60;
		hours %= 24;

		synchronized (stime) {
			if (hours < 10) {
				stime.append('0');
			}
			stime.append(hours);
			stime.append(':');
			if (minutes < 10) {
				stime.append('0');
			}
			stime.append(minutes);
			stime.append(':');
			if (seconds < 10) {
				stime.append('0');
			}
			stime.append(seconds);
			stime.append(':');
			if (milliseconds < 10) {
				stime.append("00");
			} else if (milliseconds < 100) {
				stime.append('0');
			}

			stime.append(milliseconds);
			return stime.toString();
		}
	}

	/**
	 * Calls formatTime(long time)
	 * 
	 * @param time
	 * @return String localtime
	 */
	public static final String formatTime(double time) {
		return formatTime((long) time);
	}

	/* get timezone offset (it is in minutes): used to format time log messages */

	static volatile long currentTimeZoneOffsetMinutes = getTimeZoneOffsetMinutes(new Date().getTime());

	/**
	 * Held per thread. A thread's first get formats the current offset; after that its string
	 * changes only through updateTimeZoneOffset called on that same thread.
	 */
	static ThreadLocal<String> timeZoneOffsetString = new ThreadLocal<String>() {
		protected synchronized String computeOffsetString() {
			return formatOffset(currentTimeZoneOffsetMinutes);
		}

		@Override
		protected String initialValue() {
			return computeOffsetString();
		}
	};

	final static long getTimeZoneOffsetMinutes(long millitime) {
		return ((TimeZone) threadTimeZone.get()).getOffset(millitime) / 60000L;
	}

	/**
	 * Example: 330 gives "+05:30" and -210 gives "-03:30". The minutes part is taken from the
	 * absolute value.
	 */
	final static String formatOffset(long minutes) {
		if (minutes >= 0) {
			return String.format("+%02d:%02d", minutes / 60, (minutes % 60));
		} else {
			return String.format("-%02d:%02d", (-minutes) / 60, (-minutes % 60));
		}
	}

	/**
	 * Recomputes the time zone offset for the given time.
	 * 
	 * @param millitime
	 * @return true if the offset changed
	 */
	public final static boolean updateTimeZoneOffset(long millitime) {
		// Uses the calling thread's captured zone. Only the calling thread's string is refreshed:
		// other threads that already read theirs keep the old text, while threads reading for the
		// first time pick up the new minutes.
		long newMin = getTimeZoneOffsetMinutes(millitime);
		if (newMin != currentTimeZoneOffsetMinutes) {
			currentTimeZoneOffsetMinutes = newMin;
			timeZoneOffsetString.set(formatOffset(currentTimeZoneOffsetMinutes));
			return true;
		}
		return false;
	}

	/**
	 * @return the time zone offset formatted as "+HH:mm" or "-HH:mm"
	 */
	public final static String getTimeZoneOffsetString() {
		return timeZoneOffsetString.get();
	};
}
