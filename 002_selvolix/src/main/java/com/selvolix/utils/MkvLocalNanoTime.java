package com.selvolix.utils;

/**
 * Generator of local nanosecond timestamps, built from the local 
 * millisecond clock and advanced with {@link System#nanoTime()}. 
 * The base is resynchronized with the local clock when the two 
 * diverge by more than {@link #MAXSKEWNANOS}.
 */
public class MkvLocalNanoTime {
  static final long MAXSKEWNANOS=5000000000L;//5 seconds
  /**
   * Base timestamp in nanosecond.
   */
  private long baseNanoTime;
  /**
   * Base initial nanosecond counter value.
   */
  private long baseNanoCounter;
  /**
   * Last value used to check incrementing sequence.
   */
  private long lastNanoElapsed=0;
  /**
   * Create a nanosecond source aligned to local time.
   */
  public MkvLocalNanoTime() {
    long startMillis = MkvDate.getLocaltime();
    long nowMillis;
    //Wait for the next millisecond tick, to get a more precise zero time base.
    do {
      nowMillis = MkvDate.getLocaltime();
    } 
    while (startMillis == nowMillis);
    baseNanoTime = nowMillis*1000000L;
    baseNanoCounter = System.nanoTime();
  }
  /**
   * Get current local time in nanoseconds.
   */
  public long get() {
    long nowNanoCounter = System.nanoTime();
    long nanoElapsed = nowNanoCounter - baseNanoCounter;
    //Never go backwards
    if (nanoElapsed < lastNanoElapsed) {
      nanoElapsed = lastNanoElapsed;
    }
    long nowNanos= MkvDate.getLocaltime()*1000000L;
    long res = baseNanoTime + nanoElapsed;
    //Resync with local time when the skew is too big
    if (Math.abs(nowNanos - res) > MAXSKEWNANOS) {
      baseNanoTime = nowNanos;
      baseNanoCounter = nowNanoCounter;
      nanoElapsed = 0L;
      res = nowNanos;
    }
    lastNanoElapsed = nanoElapsed;
    return res;
  }
}
