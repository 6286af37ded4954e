/*
 * Immutable MkvSupply with no fields. The iteration methods return -1, isSet is false for every
 * position, and each getter, getType included, throws MkvException "Field not set" whatever
 * position is asked.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

/**
 * Immutable empty MkvSupply.
 *
 *
 */
class MkvSupplyEmpty implements MkvSupply {
    
    /**
     * Returning -1 from firstIndex lets a loop over firstIndex and nextIndex end before reading
     * any field.
     */
    public int firstIndex() { return -1; };
    public int lastIndex() { return -1; };
    public int nextIndex(int idx) { return -1; };
    public boolean isSet(int pos) { return false; };
    
    /**
     * No type is reported, not even for position 0, unlike the single-value supplies.
     */
    public MkvFieldType getType(int pos)
            throws MkvException {

        throw new MkvException("Field not set");
    }

    public int getInt(int pos)
            throws MkvException {

        throw new MkvException("Field not set");
    }

    public double getDouble(int pos)
            throws MkvException {

        throw new MkvException("Field not set");
    }

    public CharSequence getCharSequence(int pos)
            throws MkvException {

        throw new MkvException("Field not set");
    }

    public String getString(int pos)
            throws MkvException {

        throw new MkvException("Field not set");
    }

    public Object getObject(int pos)
            throws MkvException {

        throw new MkvException("Field not set");
    }

}
