package com.selvolix.utils;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Generator of supply timestamps: clock values in a chosen precision, 
 * wrapped modulo {@link #TSMODULO}.
 */
@Keep
@KeepPublicClassMemberNames
public abstract class MkvSupplyTimeStamp {
  public static final int TSMODULO = 1000000000;
  /**
   * Get current timestamp value in the precision of the implementation.
   * @return
   *        Current timestamp value
   */
  public abstract int get();
  /**
   * Convert a millisecond time into a timestamp in the precision of the implementation.
   *
   * @return
   *        Timestamp modulo {@link #TSMODULO}.
   */
  public abstract int fromMillis(long currenttime);
  /**
   * Precision divisor of the implementation.
   */
  public abstract int precisionDivisor();
  
  static class MkvSupplyTimeStamp_CentiImpl extends MkvSupplyTimeStamp {
    public final int get() {
      return (int)((System.currentTimeMillis()/10) % TSMODULO);
    }
    public final int fromMillis(long currenttime) {
      return (int)((currenttime/10) % TSMODULO);
    }
    public final int precisionDivisor() {
      return 10*1000;
    }
  }
  static class MkvSupplyTimeStamp_MilliImpl extends MkvSupplyTimeStamp {
    public final int get() {
      return (int)((System.currentTimeMillis()) % TSMODULO);
    }
    public final int fromMillis(long currenttime) {
      return (int)((currenttime) % TSMODULO);
    }
    public final int precisionDivisor() {
      return 1000;
    }
  }
  static class MkvSupplyTimeStamp_DeciMilliImpl extends MkvSupplyTimeStamp {
    public final int get() {
      return (int)((System.currentTimeMillis()*10) % TSMODULO);
    }
    public final int fromMillis(long currenttime) {
      return (int)((currenttime *10) % TSMODULO);
    }
    public final int precisionDivisor() {
      return 100;
    }
  }
  static class MkvSupplyTimeStamp_MicroImpl extends MkvSupplyTimeStamp {
    public int get() {
      return (int)((System.currentTimeMillis()*1000) % TSMODULO);
    }
    public int fromMillis(long currenttime) {
      return (int)((currenttime*1000) % TSMODULO);
    }
    public final int precisionDivisor() {
      return 1;
    }
  }
  
  /**
   * Choose the timestamp precision:<pre>
   * 0       centiseconds
   * 2       tenths of milliseconds
   * 3       microseconds
   * other   milliseconds
   * </pre> 
   */
  public static MkvSupplyTimeStamp createMkvSupplyTimeStamp(int usemsecs) {
    switch (usemsecs) {
    case 0:
      return new MkvSupplyTimeStamp_CentiImpl();
    case 2:
      return new MkvSupplyTimeStamp_DeciMilliImpl();
    case 3:
      return new MkvSupplyTimeStamp_MicroImpl();
    default:
      return new MkvSupplyTimeStamp_MilliImpl();
    }
  }
  
  /**
   * Difference t2 - t1 of two supply timestamps, corrected for wrap-around at {@link #TSMODULO}.
   * @param t1           First time value
   * @param t2           Second time value
   * @return
   *             Difference between the two values
   */
  public static final int diffSupplyTimeStamp(int t1, int t2) {
  	int res = t2 - t1;
    if (res < 0 && -res >  500000000) {
      res +=TSMODULO;
    }
    return res;
  }

  /**
   * End to end time: local elapsed time since the local epoch minus 
   * remote elapsed time since the original epoch.
   */
  public static final int getSupplyTimeE2E(
      int local_epoch,
      int orig_epoch,
      int local_tstamp,
      int remote_tstamp) {
    return MkvSupplyTimeStamp.diffSupplyTimeStamp(local_epoch, local_tstamp)
    - MkvSupplyTimeStamp.diffSupplyTimeStamp(orig_epoch, remote_tstamp);
  }
}
