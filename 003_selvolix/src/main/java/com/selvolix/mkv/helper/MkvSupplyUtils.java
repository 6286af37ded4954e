/*
 * Static helpers over MkvSupply, plus conversions between Java Date or Calendar values and integer
 * date and time forms. The supply helpers walk the set fields from firstIndex through nextIndex
 * until a negative index. Most walk twice, once to count and size the result array and once to
 * fill it, so the supply must not change between passes. Dates are encoded as yyyymmdd, times as
 * hhmmss and timestamps as hhmmssSSS in one int. The get methods build these, and the set methods
 * decode them into an existing Date or Calendar, overwriting only the date part or the time part.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.MkvValue;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Calendar;
import java.util.Date;

/**
 * This is an utility class that provides static methods to get data
 * from a MkvSupply and to convert between Java and Mkv date/time values.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvSupplyUtils {
  
  /**
   * Returns the set indexes in iteration order, for example {2, 5} for a supply with fields at 2
   * and 5. A supply with no fields gives an empty array.
   */
  public static int[] getIndexes(MkvSupply supply) {
    if (supply==null) {
      throw new NullPointerException();
    }

    int num = 0;
    for(int i=supply.firstIndex(); i>=0; i=supply.nextIndex(i)) {
      num++;
    }

    int[] res = new int[num];
    num = 0;
    for(int i=supply.firstIndex(); i>=0; i=supply.nextIndex(i)) {
      res[num++] = i;
    }
    return res;
  }
  
  /**
   * Maps each set index to type.getFieldName(i), giving names in the same order as getIndexes.
   */
  public static String[] getFields(MkvType type, MkvSupply supply) {
    if (type==null || supply==null) {
      throw new NullPointerException();
    }

    int num = 0;
    for(int i=supply.firstIndex(); i>=0; i=supply.nextIndex(i)) {
      num++;
    }

    String[] res = new String[num];
    num = 0;
    for(int i=supply.firstIndex(); i>=0; i=supply.nextIndex(i)) {
      res[num++] = type.getFieldName(i);
    }
    return res;
  }

  /**
   * Checks both arguments before rec.getMkvType is called, then delegates with the record's type.
   */
  public static String[] getFields(MkvRecord rec, MkvSupply supply) {
    if (rec==null || supply==null) {
      throw new NullPointerException();
    }
    return getFields(rec.getMkvType(), supply);
  }

  /**
   * Builds one MkvValue per set field from its reported type. A type code matching no case adds
   * nothing, which leaves the last slots of the array null.
   */
  public static MkvValue[] getMkvValues(MkvSupply supply) 
    throws MkvException 
  {
    if (supply==null) {
      throw new NullPointerException();
    }
    int num = 0;
    for(int i=supply.firstIndex(); i>=0; i=supply.nextIndex(i)) {
      num++;
    }
    
    MkvValue[] res = new MkvValue[num];
    num = 0;
    for(int i=supply.firstIndex(); i>=0; i=supply.nextIndex(i)) { 
      // getType throws MkvException for an unset index, which propagates out of this method.
      switch(supply.getType(i).intValue()) {
        case MkvFieldType.INT_code:
          res[num++] = MkvValue.create(supply.getInt(i));
          break;  
        case MkvFieldType.REAL_code:
          res[num++] = MkvValue.create(supply.getDouble(i));
          break;   
        case MkvFieldType.STR_code:
          res[num++] = MkvValue.create(supply.getString(i));
          break;   
        // DATE and TIME are read as ints and rewrapped with createAsDate or createAsTime, so the
        // result keeps its date or time type rather than becoming INT.
        case MkvFieldType.DATE_code:
          res[num++] = MkvValue.createAsDate(supply.getInt(i));
          break;   
        case MkvFieldType.TIME_code:
          res[num++] = MkvValue.createAsTime(supply.getInt(i));
          break;
      }
    }
    return res;
  }

  /***************************************************************************
   * FUNCTIONS FOR Date, Time, Timestamp handling in Java
   **************************************************************************/
  
  /***********************************************************************
   * Functions to convert Java string/date/time to Mkv date/time/timestamp
   * All the conversions to timestamp are made truncating the timestamp to
   * milliseconds.  
   **********************************************************************/  
  public static final String getString(CharSequence value) {
    // A StringBuffer is copied while holding its own lock, which its synchronized methods also
    // take, so the copied length and contents come from one consistent state. Other CharSequences
    // use toString directly, and a null value throws NullPointerException.
    if (value instanceof StringBuffer) {
      StringBuffer sb = new StringBuffer(value.length());
      synchronized (value) {
        sb.append(value);
        return sb.toString();
      }
    }
    return value.toString();
  }

  /**
   * Always returns a new buffer sized to the input length; unlike getString, it takes no lock.
   */
  public static final StringBuffer getStringBuffer(CharSequence value) {
    StringBuffer sb = new StringBuffer(value.length());
    sb.append(value);
    return sb;
  }

  /**
   * Date.getYear counts from 1900 and getMonth is 0-based, so year Y, month M (1-12) and day D
   * give Y*10000 + M*100 + D.
   */
  @SuppressWarnings({"deprecation"})
  public static final int getMkvDate(
    java.util.Date date) 
  {
    return ((date.getYear()+1900)*10000) + ((date.getMonth()+1)*100) + date.getDate();
  }

  /**
   * Calendar.YEAR is already the full year, so only the 0-based MONTH needs +1.
   */
  public static final int getMkvDate(
    Calendar date) 
  {
    return (date.get(Calendar.YEAR)*10000) + 
      ((date.get(Calendar.MONTH)+1)*100) + 
      date.get(Calendar.DAY_OF_MONTH);
  }
  
  /**
   * Builds hhmmss from the Date's local fields, so 14:05:09 gives 140509.
   */
  @SuppressWarnings({"deprecation"})
  public static final int getMkvTime(
    java.util.Date time) 
  {
    return (time.getHours()*10000) + 
      (time.getMinutes()*100) + 
      time.getSeconds();
  }

  /**
   * HOUR_OF_DAY runs 0 to 23, so 23:59:59 gives the largest result, 235959.
   */
  public static final int getMkvTime(
    Calendar time) 
  {
    return (time.get(Calendar.HOUR_OF_DAY)*10000) + 
      (time.get(Calendar.MINUTE)*100) + 
      time.get(Calendar.SECOND);
  }

  @SuppressWarnings({"deprecation"})
  public static final int getMkvTimestamp(
    java.util.Date time) 
  {
    // Same as getMkvTime with three millisecond digits appended, so 14:05:09.250 gives 140509250.
    // The largest value, 235959999, fits in an int. Adding 1000 before a second % keeps the
    // millisecond part non-negative for instants before the epoch, where % yields a negative remainder.
    return (time.getHours()*10000000) + 
      (time.getMinutes()*100000) + 
      (time.getSeconds()*1000) + 
      (int)(((time.getTime() % 1000) + 1000) % 1000);
  }

  /**
   * MILLISECOND is already in the range 0 to 999, so no sign correction is needed here.
   */
  public static final int getMkvTimestamp(
    Calendar time) 
  {
    return time.get(Calendar.HOUR_OF_DAY)*10000000 + 
      time.get(Calendar.MINUTE)*100000 + 
      time.get(Calendar.SECOND)*1000 + 
      time.get(Calendar.MILLISECOND);
  }

  /******************************************************************
   * Functions to convert Mkv date/time/timestamp to Java date/time
   ******************************************************************/  
  
  @SuppressWarnings({"deprecation"})
  public static final void setMkvDate(
    java.util.Date ddate, 
    int sdate) 
  {
    // Decodes year as sdate/10000, month as (sdate/100)%100 and day as sdate%100, then converts
    // back to the 1900-based year and 0-based month that Date expects.
    ddate.setYear( sdate/10000 - 1900 );
    ddate.setMonth( (sdate/100)%100 - 1 );
    ddate.setDate( (sdate)%100 );
  }

  /**
   * Calendar.set defers recomputation, so the three fields are applied together when the calendar
   * is next read.
   */
  public static final void setMkvDate(
    Calendar ddate, 
    int sdate) 
  {
    ddate.set(Calendar.YEAR, sdate/10000);
    ddate.set(Calendar.MONTH, (sdate/100)%100 - 1);
    ddate.set(Calendar.DATE, sdate%100);
  }
  
  @SuppressWarnings({"deprecation"})
  public static final void setMkvTime(
    java.util.Date dtime, 
    int stime) 
  {
    // Truncates to a whole second first, so the result carries no leftover milliseconds. Then
    // 93015 sets 9 hours, 30 minutes and 15 seconds.
    dtime.setTime( (dtime.getTime() / 1000) * 1000 );
    dtime.setHours( stime/10000 );
    dtime.setMinutes( (stime/100) % 100 );
    dtime.setSeconds( stime % 100 );
  }

  public static final void setMkvTime(
    Calendar dtime, 
    int stime) 
  {
    // Sets the same fields as the Date version, and clears MILLISECOND to match its truncation.
    dtime.set(Calendar.HOUR_OF_DAY, stime/10000 );
    dtime.set(Calendar.MINUTE, (stime/100) % 100 );
    dtime.set(Calendar.SECOND, stime % 100 );
    dtime.set(Calendar.MILLISECOND, 0);
  }

  @SuppressWarnings({"deprecation"})
  public static final void setMkvTimestamp(
    java.util.Date dtime, 
    int stime) 
  {
    // Replaces the milliseconds with stime%1000 before setting the clock fields, so 140509250
    // gives 14:05:09 with 250 milliseconds.
    dtime.setTime( (dtime.getTime() / 1000) * 1000 + (stime % 1000) );
    dtime.setHours( (stime/10000000) );
    dtime.setMinutes( (stime/100000) % 100 );
    dtime.setSeconds( (stime/1000) % 100 );
  }

  public static final void setMkvTimestamp(
    Calendar dtime, 
    int stime) 
  {
    // Decodes with the same divisors as the Date version: hours stime/10000000, minutes
    // (stime/100000)%100, seconds (stime/1000)%100.
    dtime.set(Calendar.HOUR_OF_DAY, stime/10000000 );
    dtime.set(Calendar.MINUTE, (stime/100000) % 100 );
    dtime.set(Calendar.SECOND, (stime/1000) % 100 );
    dtime.set(Calendar.MILLISECOND, (stime % 1000));
  }

  /**
   * Return a readable string representing the Mkv Supply
   */
  public static final String toString(MkvSupply supply) {
    // Passes a null type so that keys are printed as indexes, for example "{0=5, 3=abc}".
    if (supply==null) {
      throw new NullPointerException();
    }
    StringBuffer sb = new StringBuffer(64);
    appendSupply(null, supply, sb);
    return sb.toString();
  }

  /**
   * Return a readable string representing the Mkv Supply using 
   * the type to map indexes to field names
   */
  public static final String toString(MkvSupply supply, MkvType type) {
    // Uses the type to print field names in place of indexes.
    if (type==null || supply==null) {
      throw new NullPointerException();
    }
    StringBuffer sb = new StringBuffer(64);
    appendSupply(type, supply, sb);
    return sb.toString();
  }

  /**
   * Joins the entries with ", " between braces, and DATE and TIME values print as their raw ints.
   * An MkvException from a getter is swallowed, leaving "key=" with no value. A type code matching
   * no case prints the same way.
   */
  private static final void appendSupply(MkvType type, MkvSupply supply, StringBuffer sb) {
    boolean first = true;
    sb.append('{');
    for(int i=supply.firstIndex(); i>=0; i=supply.nextIndex(i)) {
      if (!first) {
        sb.append(", ");
      } else {
        first = false;
      }
      if (type==null) {
        sb.append(i);  
      } else {
        sb.append(type.getFieldName(i));
      }
      sb.append('=');
      try {
        switch(supply.getType(i).intValue()) {
          case MkvFieldType.INT_code:
            sb.append(supply.getInt(i));
            break;  
          case MkvFieldType.REAL_code:
            sb.append(supply.getDouble(i));
            break;   
          case MkvFieldType.STR_code:
            sb.append(supply.getCharSequence(i));
            break;   
          case MkvFieldType.DATE_code:
          case MkvFieldType.TIME_code:
            sb.append(supply.getInt(i));
            break;
        }
      } catch (MkvException e) {
      }        
    }
    sb.append('}');
  }
}
