/*
 * Immutable single-field MkvSupply holding one double at position 0, typed REAL. Any other
 * position throws MkvException "Field not set". At position 0 only getDouble and getObject return
 * the value, while getInt, getString and getCharSequence throw "Wrong index".
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

/**
 * Immutable MkvSupply for double values.
 *
 *
 */
class MkvSupplyDouble implements MkvSupply {

    private final double val;

    MkvSupplyDouble(double val) {
        super();
        this.val = val;
    }

    /**
     * Returns a new array on each call, so callers may modify it without affecting this supply.
     */
    public int[] getIndexes() {

            return new int[] {0};

    }

    public int firstIndex() {
        return 0;
    }

    public int lastIndex() {
        return 0;
    }

    /**
     * Only position 0 is populated, so there is never a next index and the result is -1 for any
     * idx.
     */
    public int nextIndex(int idx) {
        return -1;
    }

    public boolean isSet(int pos) {
        return pos == 0;
    }

    public MkvFieldType getType(int pos)
            throws MkvException {

        if (pos != 0) throw new MkvException("Field not set");
        return MkvFieldType.REAL;

    }

    public int getInt(int pos)
            throws MkvException {

        if (pos != 0) throw new MkvException("Field not set");

        throw new MkvException("Wrong index");
    }

    public double getDouble(int pos)
            throws MkvException {

        if (pos != 0) throw new MkvException("Field not set");

        return val;
    }

    public CharSequence getCharSequence(int pos)
            throws MkvException {

        if (pos != 0) throw new MkvException("Field not set");

        throw new MkvException("Wrong index");
    }

    public String getString(int pos)
            throws MkvException {

        if (pos != 0) throw new MkvException("Field not set");

        throw new MkvException("Wrong index");
    }

    public Object getObject(int pos)
            throws MkvException {

        if (pos != 0) throw new MkvException("Field not set");

        // Boxes val into a new Double on each call.
        return new Double(val);

    }

}
