/*
 * Static helpers that walk an MkvSupply with firstIndex and nextIndex to collect its set indexes,
 * field names or values, or to render it as text. They also convert between java.util Date or
 * Calendar and packed decimal integers: dates as year*10000+month*100+day, times as
 * hour*10000+minute*100+second, and timestamps as
 * hour*10000000+minute*100000+second*1000+millisecond. Each collector makes two passes, one to
 * count and one to fill, so the supply must not change between them.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.MkvValue;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvSupplyUtils {

	public static int[] getIndexes(MkvSupply supply) {
		if (supply == null)
			throw new NullPointerException();
		int num = 0;
		for (int i = supply.firstIndex(); i >= 0; i = supply.nextIndex(i))
			++num;
		int[] res = new int[num];
		num = 0;
		for (int i = supply.firstIndex(); i >= 0; i = supply.nextIndex(i))
			res[num++] = i;
		return res;
	}

	public static String[] getFields(MkvType type, MkvSupply supply) {
		if ((type == null) || (supply == null))
			throw new NullPointerException();
		int num = 0;
		for (int i = supply.firstIndex(); i >= 0; i = supply.nextIndex(i))
			++num;
		String[] res = new String[num];
		num = 0;
		for (int i = supply.firstIndex(); i >= 0; i = supply.nextIndex(i))
			res[num++] = type.getFieldName(i);
		return res;
	}

	public static String[] getFields(MkvRecord rec, MkvSupply supply) {
		if ((rec == null) || (supply == null))
			throw new NullPointerException();
		return getFields(rec.getMkvType(), supply);
	}

	/**
	 * Type codes 0 to 4 become string, real, int, date and time values. Any other code fills no
	 * slot and leaves null entries at the end of the result, and an MkvException from getType or a
	 * getter propagates.
	 */
	public static MkvValue[] getMkvValues(MkvSupply supply) throws MkvException {
		if (supply == null)
			throw new NullPointerException();
		int num = 0;
		for (int i = supply.firstIndex(); i >= 0; i = supply.nextIndex(i))
			++num;
		MkvValue[] res = new MkvValue[num];
		num = 0;
		for (int i = supply.firstIndex(); i >= 0; i = supply.nextIndex(i))
			switch (supply.getType(i).intValue()) {
			case 0:
				res[num++] = MkvValue.create(supply.getString(i));
				break;
			case 1:
				res[num++] = MkvValue.create(supply.getDouble(i));
				break;
			case 2:
				res[num++] = MkvValue.create(supply.getInt(i));
				break;
			case 3:
				res[num++] = MkvValue.createAsDate(supply.getInt(i));
				break;
			case 4:
				res[num++] = MkvValue.createAsTime(supply.getInt(i));
				break;
			}
		return res;
	}

	/**
	 * A StringBuffer is copied while its lock is held, so a concurrent append cannot change it
	 * mid-copy. Any other CharSequence uses its own toString, and null throws
	 * NullPointerException.
	 */
	public static final String getString(final CharSequence value) {
		if (value instanceof StringBuffer) {
			final StringBuffer sb = new StringBuffer(value.length());
			synchronized (value) {
				sb.append(value);
				return sb.toString();
			}
		}
		return value.toString();
	}

	public static final StringBuffer getStringBuffer(final CharSequence value) {
		final StringBuffer sb = new StringBuffer(value.length());
		sb.append(value);
		return sb;
	}

	/**
	 * Date counts years from 1900 and months from 0, hence the +1900 and +1; the fields are read
	 * in the default time zone.
	 */
	public static final int getMkvDate(final java.util.Date date) {
		return (date.getYear() + 1900) * 10000 + (date.getMonth() + 1) * 100
				+ date.getDate();
	}

	public static final int getMkvDate(final java.util.Calendar date) {
		return date.get(java.util.Calendar.YEAR) * 10000
				+ (date.get(java.util.Calendar.MONTH) + 1) * 100
				+ date.get(java.util.Calendar.DATE);
	}

	/**
	 * Example: 13:45:07 gives 13*10000 + 45*100 + 7 = 134507.
	 */
	public static final int getMkvTime(final java.util.Date time) {
		return time.getHours() * 10000 + time.getMinutes() * 100
				+ time.getSeconds();
	}

	public static final int getMkvTime(final java.util.Calendar time) {
		return time.get(java.util.Calendar.HOUR_OF_DAY) * 10000
				+ time.get(java.util.Calendar.MINUTE) * 100
				+ time.get(java.util.Calendar.SECOND);
	}

	/**
	 * The +1000 then %1000 keeps the millisecond part in 0..999 for instants before 1970, where
	 * getTime() % 1000 is negative. Example: 13:45:07.250 gives 134507250; the largest result,
	 * 235959999, still fits in an int.
	 */
	public static final int getMkvTimestamp(final java.util.Date time) {
		return time.getHours() * 10000000 + time.getMinutes() * 100000
				+ time.getSeconds() * 1000
				+ (int) ((time.getTime() % 1000 + 1000) % 1000);
	}

	public static final int getMkvTimestamp(final java.util.Calendar time) {
		return time.get(java.util.Calendar.HOUR_OF_DAY) * 10000000
				+ time.get(java.util.Calendar.MINUTE) * 100000
				+ time.get(java.util.Calendar.SECOND) * 1000
				+ time.get(java.util.Calendar.MILLISECOND);

	}

	/**
	 * Unpacks by division and remainder, undoing the 1900 and zero-based month offsets of
	 * getMkvDate.
	 */
	public static final void setMkvDate(final java.util.Date ddate,
			final int sdate) {
		ddate.setYear(sdate / 10000 - 1900);
		ddate.setMonth(sdate / 100 % 100 - 1);
		ddate.setDate(sdate % 100);
	}

	public static final void setMkvDate(final java.util.Calendar ddate,
			final int sdate) {
		ddate.set(java.util.Calendar.YEAR, sdate / 10000);
		ddate.set(java.util.Calendar.MONTH, sdate / 100 % 100 - 1);
		ddate.set(java.util.Calendar.DATE, sdate % 100);
	}

	public static final void setMkvTime(final java.util.Date dtime,
			final int stime) {
		// Truncating to a whole second first clears the milliseconds, which matches the Calendar
		// overload setting MILLISECOND to 0.
		dtime.setTime((dtime.getTime() / 1000) * 1000);
		dtime.setHours(stime / 10000);
		dtime.setMinutes(stime / 100 % 100);
		dtime.setSeconds(stime % 100);
	}

	public static final void setMkvTime(final java.util.Calendar dtime,
			final int stime) {
		dtime.set(java.util.Calendar.HOUR_OF_DAY, stime / 10000);
		dtime.set(java.util.Calendar.MINUTE, stime / 100 % 100);
		dtime.set(java.util.Calendar.SECOND, stime % 100);
		dtime.set(java.util.Calendar.MILLISECOND, 0);
	}

	public static final void setMkvTimestamp(final java.util.Date dtime,
			final int stime) {
		// Keeps the whole seconds of the current time, adds the packed milliseconds, then sets the
		// clock fields. Example: 134507250 gives hour 13, minute 1345 % 100 = 45, second 134507 %
		// 100 = 7 and 250 ms.
		dtime.setTime((dtime.getTime() / 1000) * 1000 + (stime % 1000));
		dtime.setHours(stime / 10000000);
		dtime.setMinutes(stime / 100000 % 100);
		dtime.setSeconds(stime / 1000 % 100);
	}

	public static final void setMkvTimestamp(final java.util.Calendar dtime,
			final int stime) {
		dtime.set(java.util.Calendar.HOUR_OF_DAY, stime / 10000000);
		dtime.set(java.util.Calendar.MINUTE, stime / 100000 % 100);
		dtime.set(java.util.Calendar.SECOND, stime / 1000 % 100);
		dtime.set(java.util.Calendar.MILLISECOND, stime % 1000);
	}

	/**
	 * Keys are raw indexes, for example {1=abc, 3=42}.
	 */
	public static final String toString(final MkvSupply supply) {
		if (supply == null)
			throw new NullPointerException();
		final StringBuffer sb = new StringBuffer(64);
		toString(null, supply, sb);
		return sb.toString();
	}

	public static final String toString(final MkvSupply supply,
			final MkvType type) {
		if ((type == null) || (supply == null))
			throw new NullPointerException();
		final StringBuffer sb = new StringBuffer(64);
		toString(type, supply, sb);
		return sb.toString();
	}

	/**
	 * Codes 3 and 4 print as their packed integer. An unknown code, or an MkvException while
	 * reading, leaves nothing after '=' and the loop goes on.
	 */
	private static final void toString(final MkvType t, final MkvSupply s,
			final StringBuffer sb) {
		boolean first = true;
		sb.append('{');
		for (int i = s.firstIndex(); i >= 0; i = s.nextIndex(i)) {
			if (!first)
				sb.append(", ");
			else
				first = false;
			if (t == null)
				sb.append(i);
			else
				sb.append(t.getFieldName(i));
			sb.append('=');
			try {
				switch (s.getType(i).intValue()) {
				case 0:
					sb.append(s.getCharSequence(i));
					break;
				case 1:
					sb.append(s.getDouble(i));
					break;
				case 2:
				case 3:
				case 4:
					sb.append(s.getInt(i));
					break;
				}
			} catch (MkvException ex) {
				// an unreadable value is left empty
			}
		}
		sb.append('}');
	}

}
