package com.selvolix.mkv;

import com.selvolix.mkv.properties.MkvIntProperty;
import com.selvolix.utils.MkvSupplyTimeStamp;

public class UseMsecsProperty extends MkvIntProperty {
    final Mkv mkv;

    public UseMsecsProperty(Mkv mkv, String name, int def, String description,
                            int min_value, int max_value) {
        super(name, def, description, min_value, max_value);
        this.mkv = mkv;
    }

    /**
     * Every accepted value replaces the shared mkv.supplyTimeStamp source. Text that is not an integer
     * throws NumberFormatException instead of returning false.
     */
    public boolean acceptValue(String value) {
        if(mkv.checkLog(100))
            mkv.log.add(100, "PSH::Setting USEMSECS {" + value + "}");
        mkv.supplyTimeStamp = MkvSupplyTimeStamp.createMkvSupplyTimeStamp(Integer.parseInt(value));
        return true;
    }
}
