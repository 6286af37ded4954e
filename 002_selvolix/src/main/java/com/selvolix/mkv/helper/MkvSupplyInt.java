/*
 * A one-field MkvSupply that holds a single int at index 0, typed INT; the factory uses it for int
 * values and for encoded dates and times. getInt returns the value and getObject boxes it. The
 * double, char-sequence and string accessors refuse every index, with "Wrong index" for 0.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

class MkvSupplyInt implements MkvSupply {
    private final int val;

    MkvSupplyInt(int val) {
        this.val = val;
    }

    public int[] getIndexes() {
        return new int[] { 0 };
    }

    public int firstIndex() {
        return 0;
    }

    public int lastIndex() {
        return 0;
    }

    /**
     * Index 0 is the only field, so there is never a next one; iterating from firstIndex visits 0
     * once.
     */
    public int nextIndex(int idx) {
        return -1;
    }

    public boolean isSet(int idx) {
        return idx == 0;
    }

    public MkvFieldType getType(int idx) throws MkvException {
        if (idx == 0)
            return MkvFieldType.INT;
        else
            throw new MkvException("Field not set");
    }

    public int getInt(int idx) throws MkvException {
        if (idx == 0)
            return val;
        else
            throw new MkvException("Field not set");
    }

    /**
     * The int is not converted to a double. Index 0 gets "Wrong index" and any other index gets
     * "Field not set".
     */
    public double getDouble(int idx) throws MkvException {
        if (idx == 0)
            throw new MkvException("Wrong index");
        else
            throw new MkvException("Field not set");
    }

    public CharSequence getCharSequence(int idx) throws MkvException {
        if (idx == 0)
            throw new MkvException("Wrong index");
        else
            throw new MkvException("Field not set");
    }

    public String getString(int idx) throws MkvException {
        if (idx == 0)
            throw new MkvException("Wrong index");
        else
            throw new MkvException("Field not set");
    }

    /**
     * Boxes the int on each call, the same form the factory's Object-array copy stores.
     */
    public Object getObject(int idx) throws MkvException {
        if (idx == 0)
            return new Integer(val);
        else
            throw new MkvException("Field not set");
    }
}
