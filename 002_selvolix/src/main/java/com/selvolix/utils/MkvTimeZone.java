package com.selvolix.utils;

import java.util.TimeZone;

class MkvTimeZone {
  long offset;
  long last = System.currentTimeMillis();
  long lastLocal;
  final static long MILLISPERHOUR = 3600000L;
  MkvTimeZone() {
    offset = TimeZone.getDefault().getOffset(last);
    last /=MILLISPERHOUR;
  	lastLocal = last + (offset/1000);
  }
  /**
   * Get the offset of the default time zone, cached per hour.
   * @param        t
   *                UTC time.
   * @return
   *          Offset in milliseconds.
   */    
  long getOffset(long t) {
    if (t/MILLISPERHOUR != last) {
      offset = TimeZone.getDefault().getOffset(t);
      last = t/MILLISPERHOUR;
      lastLocal = last + (offset/1000);
    }
    return offset;
  }
  /**
   * Get the offset of the default time zone for a local time; on a new 
   * local hour the offset is refreshed from the current time.
   * @param        t
   *                Local time.
   * @return
   *                Offset in milliseconds.
   */
  long getOffsetByLocalTime(long t) {
    if (t/MILLISPERHOUR != lastLocal) {
      last = System.currentTimeMillis();
      offset = TimeZone.getDefault().getOffset(last);
      last /=MILLISPERHOUR;
      
      lastLocal = t/MILLISPERHOUR;
    }
    return offset;
  }
}
