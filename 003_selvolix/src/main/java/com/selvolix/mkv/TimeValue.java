/*
 * An IntValue that reports the TIME type and clones as a TimeValue, with the same int storage and
 * serialization.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;

final class TimeValue extends IntValue {
    public TimeValue(int val) {
        super(val);
    }

    public TimeValue(IntValue val) {
        super(val);
    }

    public int hashCode() {
        return value;
    }

    public MkvFieldType getType() {
        return MkvFieldType.TIME;
    }

    public Object clone() {
        return new TimeValue(value);
    }

    public String getTypeName() {
        return "TIME";
    }

    /**
     * The check is on the TIME type tag, so an IntValue or DateValue holding the same number is
     * not equal here.
     */
    public boolean isequal(MkvValue v) {
        if(v.getType() == MkvFieldType.TIME)
            return value == v.getInt();
        return false;
    }

    /**
     * Only another TimeValue can be equal, and then only by its int.
     */
    public boolean equals(Object obj) {
        if(obj instanceof TimeValue)
            return (value == ((IntValue)obj).getInt());
        return false;
    }
}
