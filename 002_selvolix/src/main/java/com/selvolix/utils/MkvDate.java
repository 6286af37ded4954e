package com.selvolix.utils;

public class MkvDate {
  private static final ThreadLocal tz_tls = new ThreadLocal() {
    protected synchronized Object initialValue() {
      MkvTimeZone res = new MkvTimeZone();
      return res;
    }
  };
  
  private static final ThreadLocal nano_tls = new ThreadLocal() {
    protected synchronized Object initialValue() {
      MkvLocalNanoTime res = new MkvLocalNanoTime();
      return res;
    }
  };
  
  private static long getOffset(long t) {
    return ((MkvTimeZone)tz_tls.get()).getOffset(t);
  } 
  private static long getOffsetByLocalTime(long t) {
    return ((MkvTimeZone)tz_tls.get()).getOffsetByLocalTime(t);
  } 
  /**
   * Get local clock as nanoseconds, where the current millisecond part of the local 
   * time is the most significant part of the value, and the remaining 6 lower 
   * digits of the result are the elapsed nanoseconds from just begin of the current 
   * millisecond.
   *
   * @return
   *        local time as an UNIX timestamp, but using nanosecond units instead of milliseconds.
   */
  public final static long getLocalNanoTime() {
    return ((MkvLocalNanoTime)nano_tls.get()).get();
  }
  /**
   * Get local clock as UNIX timestamp, i.e. the current time shifted by the 
   * offset of the default time zone.
   * @return
   *        Local time as an UNIX timestamp.
   */    
  public final static long getLocaltime() {
    long now = System.currentTimeMillis();
    now +=getOffset(now);
    return now;
  }
  /**
   * Get local clock derived from a given UNIX timestamp.
   *
   * @param    t
   *           UNIX time (GMT).
   * @return
   *        Local time as an UNIX date.
   */
  public final static long getLocaltime(long t) {
    t +=getOffset(t);
    return t;
  }
  /**
   * Get UTC time derived from a given UNIX local timestamp.
   *
   * @param    t
   *           UNIX time (local time).
   * @return
   *        UTC time as an UNIX date.
   */
  public final static long getUTCtime(long t) {
    t -=getOffsetByLocalTime(t);
    return t;
  }
  /**
   * Get UTC time members derived from a given UNIX local nanosecond timestamp.
   *
   * @param    t
   *           UNIX time (local time).
   * @return
   *        UTC time as an UNIX date using nanoseconds instead of milliseconds.
   */
  public final static long getUTCNanoTime(long t) {
    t -=getOffsetByLocalTime(t/1000000)*1000000;
    return t;
  }
  /**
   * Get UTC time members derived from local clock as nanoseconds.
   *
   * @return
   *        UTC time as an UNIX date using nanoseconds instead of milliseconds.
   */
  public final static long getUTCNanoTime() {
    return getUTCNanoTime(getLocalNanoTime());
  }

  public final static int getLTimestamp() {
    long ctime = MkvDate.getLocaltime();
    int milliseconds = (int)Math.abs(ctime % 1000);
    int seconds = (int)Math.abs(ctime / 1000);
    int minutes = seconds / 60;
    int hours = minutes / 60;

    seconds = seconds % 60;
    minutes = minutes % 60;
    hours = hours % 24;    

    return hours*1000000 + minutes*10000 + seconds*100 + (milliseconds/10);  
  }
  
  public static final String formatTime(long time) {
    if (time < 0) {
      return "";
    }
    StringBuffer stime = new StringBuffer(12);

    int milliseconds = (int)Math.abs(time % 1000);
    int seconds = (int)Math.abs(time / 1000);
    int minutes = seconds / 60;
    int hours = minutes / 60;
    
    seconds = seconds % 60;
    minutes = minutes % 60;
    hours = hours % 24;     
    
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
}
