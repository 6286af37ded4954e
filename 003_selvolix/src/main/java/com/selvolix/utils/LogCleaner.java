/*
 * Deletes log files whose names carry a day, month and year at or before a cutoff a given number
 * of days back. It does this by handing itself to File.listFiles as a filter and deleting every
 * file it accepts. Files with non-matching names or unparsable dates are always kept.
 */
package com.selvolix.utils;

import com.selvolix.mkv.helper.MkvSupplyUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCleaner implements FilenameFilter {
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");
	/**
	 * Group 1 captures the date in names shaped like name_dd_MM_yyyy.log or name_dd_MM_yyyy.log.3.
	 */
	Pattern logNamePattern = Pattern
			.compile(".*_(\\d\\d_\\d\\d_\\d\\d\\d\\d)\\.log(?:\\.\\d+)?$");
	/**
	 * Stays null when logdays is zero or less, which makes accept reject every name.
	 */
	Date cutoffDate = null;

	LogCleaner(int logdays) {
		if (logdays > 0) {
			GregorianCalendar rdate = new GregorianCalendar();
			MkvSupplyUtils.setMkvTime(rdate, 0);
			rdate.add(Calendar.DAY_OF_MONTH, -logdays);
			cutoffDate = rdate.getTime();
		}
	}

	@Override
	public boolean accept(File dir, String name) {
		if (cutoffDate != null)
			if (name != null) {
				Matcher m = logNamePattern.matcher(name);
				if (m.matches()) {
					try {
						Date d = dateFormat.parse(m.group(1));
						// Only a strictly later date is kept, so a file dated exactly on the
						// cutoff is deleted.
						if (d.compareTo(cutoffDate) > 0)
							return false; // date > cutoff: don't delete
											// the file !
						else
							return true; // date <= cutoff: file is deleted
					} catch (ParseException pars) {
						// Can't obtain date, don't delete the file.
						return false;
					}
				}
			}
		return false; // if log file name pattern not matched, don't delete the
						// file.
	}

	public static final void deleteOldLogs(String logDirPath, int logDays) {
		if (logDirPath == null || logDays <= 0)
			return;
		File logDir = new File(logDirPath);
		if (logDir.exists() && logDir.isDirectory()) {
			File[] files = logDir.listFiles(new LogCleaner(logDays));
			if (files != null) {
				// The result of delete is ignored, so a file that cannot be removed is silently
				// left in place.
				for (int i = files.length - 1; i >= 0; i--) {
					files[i].delete();
				}
			}
		}
	}
}
