/*
 * Front end for a DelayMonitor built for one originator. Each public sample method forwards its
 * value to a matching monitor method and always passes the monitor's own originator as the source.
 */
package com.selvolix.mkv;

import com.selvolix.registry.DelayMonitor;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvE2EDelaySampler
{
  private final Mkv mkv;
  private final DelayMonitor delegate;

  /**
   * Either constructor creates the monitor, and the second one also hands it a component name.
   */
  MkvE2EDelaySampler(String originator, Mkv mkv)
  {
    this.mkv = mkv;
    this.delegate = new DelayMonitor(originator, mkv);
  }

  MkvE2EDelaySampler(String componentName, String originator, Mkv mkv)
  {
    this.mkv = mkv;
    this.delegate = new DelayMonitor(componentName, originator, mkv);
  }

  /**
   * Joins the monitor's originator and destination, so "feedA" and "clientB" give
   * "feedA-->clientB".
   */
  String getChannelName()
  {
    return combineNames(this.delegate.getOriginator(),
                        this.delegate.getDestination());
  }

  static String combineNames(String originator, String componentName)
  {
    return originator + "-->" + componentName;
  }

  /**
   * The int and double overloads call different monitor methods, so the argument type chooses
   * between recordRoundTripTicks and recordRoundTripMillis.
   */
  public void sampleDelay(int delay)
  {
    this.delegate.recordRoundTripTicks(this.delegate.getOriginator(),
                                       delay);
  }

  public void sampleUsemsecsUnitsDelay(int delay)
  {
    this.delegate.recordDelayTicks(this.delegate.getOriginator(),
                                   delay);
  }

  public void sampleDelay(double delay)
  {
    this.delegate.recordRoundTripMillis(this.delegate.getOriginator(),
                                        delay);
  }

  /**
   * In the same way, a long goes to recordDelay and a double goes to recordExtDelay.
   */
  public void sampleTimestamp(long timestamp)
  {
    this.delegate.recordDelay(this.delegate.getOriginator(),
                              timestamp);
  }

  public void sampleUsemsecsUnitsTimestamp(long timestamp)
  {
    this.delegate.recordScaledDelay(this.delegate.getOriginator(),
                                    timestamp);
  }

  public void sampleTimestamp(double timestamp)
  {
    this.delegate.recordExtDelay(this.delegate.getOriginator(),
                                 timestamp);
  }

  public void sampleSupplyTimestamps(long timestamp, double timestampExt)
  {
    this.delegate.recordSampleExt(this.delegate.getOriginator(),
                                  timestamp, timestampExt);
  }

  /**
   * Gives package code the monitor itself, so calls made through it do not get the originator this
   * class supplies.
   */
  final DelayMonitor getDelegate()
  {
    return this.delegate;
  }

}
