/*
 * An integer property. Accepting a new value replaces the Mkv supplyTimeStamp generator with one
 * built from that value, and the change is logged at level 100 when that level is enabled.
 * Non-numeric input makes Integer.parseInt throw instead of returning false.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.properties.MkvIntProperty;
import com.selvolix.utils.MkvSupplyTimeStamp;

public class MkvUsemsecsProperty extends MkvIntProperty {


  final Mkv mkv;

  public MkvUsemsecsProperty (
    Mkv mkv,
    String name,
    int def,
    String description,
    int min_value,
    int max_value) {
    super(name,def,description,min_value,max_value);
    this.mkv = mkv;
  }

  @Override
  public boolean acceptValue(String value) {
    if (mkv.checkLog(100)) {
      mkv.log.add(100, "PSH::Setting USEMSECS {" + value + "}");
    }
    mkv.supplyTimeStamp = MkvSupplyTimeStamp.createMkvSupplyTimeStamp(Integer.parseInt(value));
    return true;
  }

}
