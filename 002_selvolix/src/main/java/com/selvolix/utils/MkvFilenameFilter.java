/*
 * Deletes log files whose names end in a day_month_year date that falls on or before a cutoff a
 * given number of days back. The constructor fixes the cutoff once. accept extracts and parses the
 * date from each name. removeOldLogs lists the directory through this filter and deletes every
 * accepted file.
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

public class MkvFilenameFilter implements FilenameFilter {
	SimpleDateFormat dfmt = new SimpleDateFormat("dd_MM_yyyy");
	/**
	 * Matches names of the form prefix_DD_MM_YYYY.log, optionally followed by a numeric suffix
	 * such as .3, and captures the date part for dfmt.
	 */
	Pattern pattern = Pattern.compile(".*_(\\d\\d_\\d\\d_\\d\\d\\d\\d)\\.log(?:\\.\\d+)?$");
	Date refdate = null;

	MkvFilenameFilter(int logdays) {
		if (logdays > 0) {
			GregorianCalendar rdate = new GregorianCalendar();
			MkvSupplyUtils.setMkvTime(rdate, 0);
			// The cutoff is logdays days before the calendar value adjusted by setMkvTime.
			rdate.add(Calendar.DAY_OF_MONTH, -logdays);
			refdate = rdate.getTime();
		}
	}

	public boolean accept(File dir, String name) {
		// With no cutoff, because logdays was zero or negative, nothing is accepted and no file is
		// deleted.
		if (refdate != null && name != null) {
			Matcher m = pattern.matcher(name);
			if (m.matches()) {
				try {
					Date d = dfmt.parse(m.group(1));
					// Files dated after the cutoff are kept. Files dated exactly at or before it
					// are accepted for deletion.
					if (d.compareTo(refdate) > 0) {
						return false;
					}
					return true;
				} catch (ParseException e) {
					// On errors don't do anything				
				}
			}
		}
		return false;
	}
	
    public static final void removeOldLogs(String logdir_path, int logsdays) {
        // A null path or non-positive day count returns before the directory is touched.
        if (logdir_path != null && logsdays > 0) {
            File fs = new File(logdir_path);
			if (fs.exists() && fs.isDirectory()) {
				File files[] = fs.listFiles(new MkvFilenameFilter(logsdays));
				if (files != null) {
					for (int i=files.length-1;i>=0;i--) {
						files[i].delete();
					}
				}
			}
        }
    }	
}
