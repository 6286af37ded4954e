/*
 * Turns date inputs into yyyyMMdd integers. A single shared instance holds a table of named
 * logical dates that callers register and unregister. getDate checks that table first, then tries
 * a fixed list of text formats in order, then a plain integer. TypedValuePair reaches it through
 * the static valueOf for "D" values.
 */
package com.selvolix.tprm.util;

import com.selvolix.iontesterrobotlib.TPRMTesterException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class UtilDate {
	
private static UtilDate _instance = null;
	
	/**
	 * Creates the shared instance on the first call, so every later call returns the same object
	 * and the same logical date table.
	 */
	public static UtilDate Instance() {		
		if (_instance == null) {
			_instance = new UtilDate();		
		} 
		
		return _instance;
	}
	
	/**
	 * Maps a logical date name, keyed by its toString, to its yyyyMMdd integer; registering a name
	 * again replaces its value.
	 */
	private HashMap<String, Integer> logicalDates = new HashMap<>();
	private void registerLogicalDate(Object logicalDate, Object absoluteDate) {
		// The absolute date must print as a decimal integer, or parseInt throws
		// NumberFormatException.
		this.logicalDates.put(logicalDate.toString(), Integer.parseInt(absoluteDate.toString()));
	}
	private void unRegisterLogicalDate(Object logicalDate) {
		this.logicalDates.remove(logicalDate.toString());
	}
	public void registerLogicalDates(Object[] datePairs) {
		// Reads pairs as name, then date; because the loop starts at index 1, a trailing unpaired
		// name is ignored.
		for(int index = 1; index < datePairs.length; index += 2) {
			registerLogicalDate(datePairs[index - 1], datePairs[index]);
		}
	}
	public void unRegisterLogicalDates(Object[] datePairs) {
		// Takes a plain list of names, not pairs: every element is removed as a key.
		for(int index = 0; index < datePairs.length; index++) {
			unRegisterLogicalDate(datePairs[index]);
		}
	}
	public void unRegisterAllLogicalDates() {
		this.logicalDates.clear();
	}
	static int valueOf(Object logicalDate) throws TPRMTesterException {
		return UtilDate.Instance().getDate(logicalDate);
	}
	/**
	 * Returns null instead of throwing when the text does not parse, which lets getDate fall
	 * through to its next format; "2015-10-10" with yyyy-MM-dd gives 20151010.
	 */
	public Integer getDateInt(DateFormat format, Object logicalDate) {
		Integer dateInt;
		try {
			Date date = format.parse(logicalDate.toString());
			SimpleDateFormat yyyyMMddformat = new SimpleDateFormat("yyyyMMdd");
			dateInt = Integer.parseInt(yyyyMMddformat.format(date));
		} catch (Exception e) {
			dateInt= null;
		}
		return dateInt;
	}
	public int getDate(Object logicalDate) throws TPRMTesterException {
		try {
			// Registered names win over every parsed format, so a name that looks like a date
			// still resolves to its registered value.
			Integer val = logicalDates.get(logicalDate.toString());
			if(val != null)
					return val.intValue();
			
			// "None" in any case, or an empty string, means no date and yields 0.
			if(logicalDate.toString().equalsIgnoreCase("None") || logicalDate.toString().isEmpty())
				return 0;
			
			Integer dateInt;
			dateInt = getDateInt(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH), logicalDate);
			if(dateInt != null)
				return dateInt.intValue();
			dateInt = getDateInt(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH), logicalDate);
			if(dateInt != null)
				return dateInt.intValue();
			dateInt = getDateInt(new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH), logicalDate);
			if(dateInt != null)
				return dateInt.intValue();
			dateInt = getDateInt(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH), logicalDate);
			if(dateInt != null)
				return dateInt.intValue();
			dateInt = getDateInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH), logicalDate);
			if(dateInt != null)
				return dateInt.intValue();
			// none of the date formats matched, fall back to a plain number
			return Integer.parseInt(logicalDate.toString());
		}
		catch(Exception ex) {
			// Any failure, including the final parseInt, is reported as a TPRMTesterException that
			// names the input.
			throw new TPRMTesterException(String.format(
					"UtilDate.getDate: Invalid date format for '%s'",
					logicalDate.toString()));
		}
	}
	public static void main(String[] args) {
		try 
		{
			UtilDate u = UtilDate.Instance();
			System.out.println("1/1/1900=" + u.getDate("1/1/1900"));
			System.out.println("1-JAN-1900=" + u.getDate("1/1/1900"));
			System.out.println("1-Jan-2010=" + u.getDate("1-Jan-2010"));
			System.out.println("1-Jan-00=" + u.getDate("1-Jan-00"));
			System.out.println("20151010=" + u.getDate("20151010"));
			Object[] o = new Object[] {"T", 20131010, "T+1", 20131011};
			u.registerLogicalDates(o);
			u.registerLogicalDate("T+2", 20131012);
			u.registerLogicalDate("T+2", 20131017);
			u.registerLogicalDate("T+3", 20131017);
			System.out.println("T=" + u.getDate("T"));
			System.out.println("T+1=" + u.getDate("T+1"));
			System.out.println("T+2=" + u.getDate("T+2"));
			System.out.println("T+3=" + u.getDate("T+3"));
			u.unRegisterLogicalDate("T+2");
			System.out.println("T+2=" + u.getDate("T+2"));
			u.registerLogicalDate("T+3", 20131013);
			System.out.println("T+3=" + u.getDate("T+3"));
			System.out.println("20140101=" + u.getDate("20140101"));
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
