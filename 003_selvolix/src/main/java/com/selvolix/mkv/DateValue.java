/*
 * An IntValue that reports the DATE type and clones as a DateValue, with the same int storage and
 * serialization.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;

final class DateValue extends IntValue {
    public DateValue(int val) {
        super(val);
    }

    public DateValue(IntValue val) {
        super(val);
    }

    public int hashCode() {
        return value;
    }

    public MkvFieldType getType() {
        return MkvFieldType.DATE;
    }

    public Object clone() {
        return new DateValue(value);
    }

    public String getTypeName() {
        return "DATE";
    }

    /**
     * The check is on the DATE type tag, so an IntValue or TimeValue holding the same number is
     * not equal here.
     */
    public boolean isequal(MkvValue v) {
        if(v.getType() == MkvFieldType.DATE)
            return value == v.getInt();
        return false;
    }

    /**
     * Only another DateValue can be equal, and then only by its int.
     */
    public boolean equals(Object obj) {
        if(obj instanceof DateValue)
            return (value == ((IntValue)obj).getInt());
        return false;
    }
}
