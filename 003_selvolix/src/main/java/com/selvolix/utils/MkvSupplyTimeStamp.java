/*
 * Produces int timestamps that wrap at TSMODULO, at a resolution chosen by
 * createMkvSupplyTimeStamp, and converts between these stamps and millisecond doubles. Each
 * subclass scales milliseconds to its tick size and reduces the result modulo TSMODULO. toMUTS
 * divides back by the same scale but does not restore the wrapped part. The static helpers
 * subtract two stamps while undoing a single wrap.
 */
package com.selvolix.utils;

import com.selvolix.mkv.Mkv;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public abstract class MkvSupplyTimeStamp {

	/**
	 * Ticks repeat every 10^9. For example, 12,345,678,901,234 ms is 1,234,567,890,123 ten-ms
	 * ticks, stored as 567,890,123. A negative input stays negative, since % keeps the dividend's
	 * sign.
	 */
	public static final int TSMODULO = 1000000000;

	static class TenMillisTimeStamp extends MkvSupplyTimeStamp {

		public final int get() {
			return (int) ((System.currentTimeMillis() / 10) % TSMODULO);
		}

		public final int fromMillis(long t) {
			return (int) ((t / 10) % TSMODULO);
		}

		@Override
		public int fromMUTS(double t) {
			return (int) (((long) t / 10) % TSMODULO);
		}

		@Override
		public double toMUTS(int t) {
			return 10.0 * t;
		}

		@Override
		public final int precisionDivisor() {
			return 10000;
		}
	}

	static class MillisTimeStamp extends MkvSupplyTimeStamp {

		@Override
		public final int get() {
			return (int) (Mkv.currentTimeMillis() % TSMODULO);
		}

		public final int fromMillis(long t) {
			return (int) (t % TSMODULO);
		}

		@Override
		public int fromMUTS(double t) {
			return (int) (((long) t) % TSMODULO);
		}

		@Override
		public double toMUTS(int t) {
			return (double) t;
		}

		@Override
		public final int precisionDivisor() {
			return 1000;
		}
	}

	static class HundredthMillisTimeStamp extends MkvSupplyTimeStamp {

		public final int get() {
			return (int) ((Mkv.currentTimeMillis() * 10.0) % TSMODULO);
		}

		public final int fromMillis(long t) {
			return (int) ((t * 10) % TSMODULO);
		}

		@Override
		public int fromMUTS(double t) {
			return (int) (((long) (t * 10.0)) % TSMODULO);
		}

		@Override
		public double toMUTS(int t) {
			return ((double) t) / 10.0;
		}

		@Override
		public final int precisionDivisor() {
			return 100;
		}
	}

	static class MicrosTimeStamp extends MkvSupplyTimeStamp {

		public int get() {
			// Microsecond ticks wrap every 1000 seconds.
			return (int) (Mkv.currentTimeMillis() * 1000.0 % TSMODULO);
		}

		public int fromMillis(long t) {
			return (int) ((t * 1000) % TSMODULO);
		}

		@Override
		public int fromMUTS(double t) {
			return (int) (((long) (t * 1000.0)) % TSMODULO);
		}

		@Override
		public double toMUTS(int t) {
			return ((double) t) / 1000.0;
		}

		public final int precisionDivisor() {
			return 1;
		}
	}

	public abstract int get();

	public abstract int fromMillis(long millis);

	public abstract int fromMUTS(double muts);

	public abstract double toMUTS(int value);

	public abstract int precisionDivisor();

	public static MkvSupplyTimeStamp createMkvSupplyTimeStamp(int usemsecs) {
		MkvSupplyTimeStamp ret = null;
		// 3 selects microseconds, 2 hundredths of a millisecond, 0 ten milliseconds, and any other
		// value milliseconds.
		switch (usemsecs) {
		case 3:
			ret = new MicrosTimeStamp();
			break;
		case 2:
			ret = new HundredthMillisTimeStamp();
			break;
		case 0:
			ret = new TenMillisTimeStamp();
			break;
		default:
			ret = new MillisTimeStamp();
		}
		return ret;
	}

	@Deprecated
	public static final int diffSupplyTimeStamp(int t1, int t2) {
		// Example: t1 999,999,990 and t2 10 give -999,999,980, which exceeds half the modulus, so
		// it counts as one wrap and becomes 20. Large positive differences are left unchanged.
		int res = t2 - t1;
		/* negative and more than TSMODULO /2 */
		if ((res < 0) && (-res > (TSMODULO / 2))) {
			res += MkvSupplyTimeStamp.TSMODULO;
		}
		return res;
	}

	/* compute the timestamp difference trying to remove epoch difference */
	public final static int getSupplyTimeE2E(int local_epoch, int orig_epoch, int local_tstamp, int remote_tstamp) {
		// Subtracts the remote ticks elapsed since orig_epoch from the local ticks elapsed since
		// local_epoch, so the two clocks' differing start points cancel out.
		return diffSupplyTimeStamp(local_epoch, local_tstamp) - diffSupplyTimeStamp(orig_epoch, remote_tstamp);
	}
}
