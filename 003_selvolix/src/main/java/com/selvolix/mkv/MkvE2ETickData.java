/*
 * Tick data for a named indicator between two endpoints, keyed in the parent by "from,to" and
 * printed with both endpoints.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.util.TreeMap;

@Keep
@KeepPublicClassMembers
public class MkvE2ETickData extends MkvTickData
{
  private final String from;
  private final String to;

  public MkvE2ETickData(String indicator, String from, String to)
  {
    this(indicator, from, to, 0);
  }

  public MkvE2ETickData(String indicator, String from, String to, int precision)
  {
    super(indicator, from + "," + to, precision);
    this.from = from;
    this.to = to;
  }

  public String getFrom()
  {
    return from;
  }

  public String getTo()
  {
    return to;
  }

  /**
   * Indicator "lat" from "A" to "B" with map {1.0=2.0} prints "lat,A,B {1.0=2.0}", using TreeMap's
   * toString in ascending key order.
   */
  protected String formatWithMap(TreeMap<Double, Double> map)
  {
    return indicator + "," + from + "," + to +
        " " + map.toString();
  }
}
