/*
 * Produces nanosecond timestamps by adding elapsed ticks of a monotonic counter to a wall-clock
 * base. It re-anchors to the local clock when the two drift apart by more than five seconds. The
 * first instance picks the time source and records the shared base under a class lock, and each
 * later instance copies that base as its own anchor. now and nowOptimized pass a local millisecond
 * time into the source's toNanos.
 */
package com.selvolix.utils;

import com.selvolix.jni.WinTimeNativeInfo;
import com.selvolix.mkv.Mkv;

import java.util.Properties;

public class TimestampProvider {
	
	interface TimeSource {
		long monotonicNanos();
		long toNanos(long localTime);
		String getSourceName();
	}
	
	class GenericTimeSource implements TimeSource {
		@Override
		public long monotonicNanos() {
			return System.nanoTime();
		}
		@Override
		public long toNanos(long localTime) {
			// computeNanos runs on the enclosing TimestampProvider, the one whose constructor
			// created this source, so that instance's anchor state is what gets updated.
			return computeNanos(timeSource.monotonicNanos(), localTime);
		}
		@Override
		public String getSourceName() {
			return "generic";
		}
	}
	
	class NativeTimeSource implements TimeSource {
		WinTimeNativeInfo nativeInfo = new WinTimeNativeInfo();

		@Override
		public long monotonicNanos() {
			synchronized (this) { // serialized native access; falls back to System.nanoTime() on any failure
				try {
					return nativeInfo.currentTimeMillis() * 1000L ;
				} catch (Throwable t) {
					return System.nanoTime();
				}
			}
		}
		
		@Override
		public long toNanos(long localTime) {
			// Bypasses the anchor logic of computeNanos: it adds the local offset for the given
			// time, scaled from milliseconds to nanoseconds, to the counter value.
			return timeSource.monotonicNanos()  + MkvDate.localOffset(localTime) * 1000000L ; 	
		}

		@Override
		public String getSourceName() {
			return "winNativeDll";
		}
	}
	
	static boolean isWindows() {
		String os_name = System.getProperty("os.name");
		return (os_name != null && os_name.contains("Win"));
	}
	/**
	 * Returns false when the architecture is neither x86 nor amd64, or when loading throws.
	 */
	static boolean loadNativeLib() {
		boolean res = false;
		Properties props = System.getProperties();
		String os_name = (String) props.get("os.name");
		String os_arch = (String) props.get("os.arch");
		try {
			if ("x86".equals(os_arch)) {
				System.loadLibrary("jmkvwin");
				res = true;
			} else if ("amd64".equals(os_arch)) {
				System.loadLibrary("jmkvwin_64");
				res = true;
			} // else... unsupported architecture
		} catch (Throwable e) {
			// Library cannot be loaded or is not available.
		}
		return res;
	}

	/**
	 * Stays 0 until the first constructor runs, so it also serves as the initialization flag.
	 */
	private static long baseNanos = 0;
	private static long baseCounter = 0;

	private static TimeSource timeSource;

	static final long MAX_SKEW_NANOS = 5000000000L ; // 5 secondi

	private long anchorNanos = 0;
	private long anchorCounter = 0;
	private long lastElapsed = 0;
	
	public TimestampProvider() {
		synchronized (getClass()) {
			if (baseNanos == 0) {
				boolean enableNative = (Mkv.getInstance() != null && Mkv.getInstance().getProperties() != null) ? Mkv.getInstance().getProperties().isNativeTimestampEnabled() : false;
				timeSource = (isWindows() && enableNative && loadNativeLib()) ? new NativeTimeSource() : new GenericTimeSource();
				
				long startMillis = MkvDate.getLocaltime();
				long nowMillis;
				// Busy-waits for the local clock to tick, so the base sits at the start of a
				// millisecond right where the counter is sampled.
				do {
					nowMillis = MkvDate.getLocaltime();
				} while (startMillis == nowMillis);
				baseCounter = timeSource.monotonicNanos();
				baseNanos = nowMillis * 1000000;
			}
			anchorNanos = baseNanos;
			anchorCounter = baseCounter;
		}
	}

	// name of the active time source, "unknown" before initialization
	public static String getSourceName() {
		return ((timeSource != null) ?  timeSource.getSourceName() :  "unknown") ;
	}

	// return POSIX nanosecond timestamp value
	public long now() {
		return timeSource.toNanos(MkvDate.getLocaltime());
	}

	// return POSIX nanosecond timestamp value, based on the optimized local time
	long nowOptimized() {
		return timeSource.toNanos(MkvDate.getOptimizedLocaltime());
	}
	
	/**
	 * Example: 3,000,000 ticks after the anchor, with the local time in agreement, yields
	 * anchorNanos + 3,000,000. If the local time differs by 6 s, the result becomes the local time
	 * in nanoseconds and the anchor moves there.
	 */
	synchronized long computeNanos(long nowNanoCounter, long localtimeValue) {
		long nanoElapsed = nowNanoCounter - anchorCounter;
		// Clamping to the last elapsed value keeps results from going backwards between
		// re-anchors.
		if (nanoElapsed < lastElapsed) {
			nanoElapsed = lastElapsed;
		}
		long nowNanos = localtimeValue * 1000000L ;
		long res = anchorNanos + nanoElapsed;
		if (Math.abs(nowNanos - res) > MAX_SKEW_NANOS) {
			anchorNanos = nowNanos;
			anchorCounter = nowNanoCounter;
			nanoElapsed = 0;
			res = nowNanos;
		}
		lastElapsed = nanoElapsed;
		return res;
	}
	
}
