package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.table.ST_PROBE_Record;

/**
 * MkvE2EDelaySampler allows Publish Components to measure (and publish) E2E delay.
 * Each sample is forwarded to the probe record of the originator the sampler
 * has been created for.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvE2EDelaySampler {
  /**
   * Each sampler owns one probe record, built for the originator it was created for, and every
   * sample goes to it.
   */
  private final ST_PROBE_Record rep;

  MkvE2EDelaySampler(String originator, Mkv mkv) {    
    rep = new ST_PROBE_Record(originator, mkv);
  }    

  /**
   * Sample a delay expressed in milliseconds.
   * @param delay the delay
   */
  public void sampleDelay(int delay) {
    // Takes milliseconds. The Usemsecs variants pass values in the probe's own units.
    rep.addMilliDelay(delay, false);
  }  

  /**
   * Sample a delay expressed in the probe's native units.
   * @param delay the delay
   */
  public void sampleUsemsecsUnitsDelay(int delay) {
    rep.addDelay(delay, false);
  }

/**
 * Sample an update timestamp expressed in milliseconds.
 * @param timestamp the update timestamp
 */  
  public void sampleTimestamp(long timestamp) {
    rep.addMilliUpdate(timestamp, false);
  }  

/**
 * Sample an update timestamp expressed in the probe's native units.
 * @param timestamp the update timestamp
 */  
  public void sampleUsemsecsUnitsTimestamp(long timestamp) {
    rep.addUpdate(timestamp, false);
  }  

  /**
   * Package access to the probe record behind this sampler.
   */
  final ST_PROBE_Record getProbe() {
    return rep;
  }

}
