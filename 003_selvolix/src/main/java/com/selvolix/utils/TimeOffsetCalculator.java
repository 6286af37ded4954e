/*
 * Caches the default time zone's UTC offset together with the hour number of a time (millis
 * divided by one hour). getOffsetMillis queries the zone again only when the given time falls in a
 * different hour.
 */
package com.selvolix.utils;

import java.util.TimeZone;

class TimeOffsetCalculator {
	long offsetMillis;
	long hourBucket;
	long adjustedHour;

	static final long MILLIS_PER_HOUR = 1000 * 60 * 60;

	TimeOffsetCalculator() {
		hourBucket = System.currentTimeMillis();
		offsetMillis = TimeZone.getDefault().getOffset(hourBucket);
		hourBucket /= MILLIS_PER_HOUR;
		adjustedHour = hourBucket + (offsetMillis / 1000);
	}

	long getOffsetMillis(long millis) {
		if ((millis / MILLIS_PER_HOUR) != hourBucket) {
			offsetMillis = TimeZone.getDefault().getOffset(millis);
			hourBucket = (millis / MILLIS_PER_HOUR);
			adjustedHour = hourBucket + (offsetMillis / 1000);
		}
			
		return offsetMillis;
	}
	
	long refreshOffset(long millis) {

		// On a mismatch with adjustedHour, the offset is taken at the current clock time, not at
		// millis.
		if ((millis / MILLIS_PER_HOUR) != adjustedHour) {
			hourBucket = System.currentTimeMillis();
			offsetMillis = TimeZone.getDefault().getOffset(hourBucket);
			hourBucket /= MILLIS_PER_HOUR;
			adjustedHour = (millis / MILLIS_PER_HOUR);
		}
		
		return offsetMillis;		
	}
}
