/*
 * An MkvValue that stores one double and serializes it as 8 bytes. Int and string reads give 0 and
 * the empty string, and setters for those kinds do nothing.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.utils.MkvDataOutput;

final class RealValue extends MkvValue {
    double value;

    public RealValue(double val) {
        value = val;
    }

    public RealValue(RealValue val) {
        value = val.value;
    }

    /**
     * Copies only from another REAL value; the cast is reached only after the type tag has been
     * checked.
     */
    public void set(MkvValue val) {
        if(val.getType() == MkvFieldType.REAL) {
            value = ((RealValue)val).value;
        }
    }

    /**
     * Only type code 1 passes.
     */
    public boolean iscompatible(int ftype) {
        return ftype == 1;
    }

    public MkvFieldType getType() {
        return MkvFieldType.REAL;
    }

    public Object clone() {
        return new RealValue(value);
    }

    public String getTypeName() {
        return "REAL";
    }

    /**
     * Comparison uses ==, so 0.0 and -0.0 count as equal, but NaN never equals NaN.
     */
    public boolean isequal(MkvValue v) {
        if(v.getType() == MkvFieldType.REAL)
            return value == ((RealValue)v).value;
        return false;
    }

    public boolean equals(Object obj) {
        if(obj instanceof RealValue)
            return (value == ((RealValue)obj).getReal());
        return false;
    }

    /**
     * Because -0.0 == 0.0 is true, both zeros are mapped to the bits of 0.0 and both hash to 0,
     * which keeps hashing in line with the == used by equals. The 64 bits are then folded by
     * XORing the high and low halves.
     */
    public int hashCode() {
        long bits = Double.doubleToLongBits(value == 0.0 ? 0.0 : value);
        return (int)(bits ^ (bits >>> 32));
    }

    public int getInt() {
        return 0;
    }

    public double getReal() {
        return value;
    }

    public String getString() {
        return "";
    }

    public void setInt(int val) {
    }

    public void setReal(double val) {
        value = val;
    }

    public void setString(String val) {
    }

    void setChars(char val[]) {
    }

    public String toString() {
        return Double.toString(value);
    }

    /**
     * The size methods both report 8 because the double takes eight bytes.
     */
    protected int getByteLength() {
        return 8;
    }

    protected void readFrom(MkvDataOutput dout) {
        dout.writeDouble(value);
    }

    protected int getStorageIndex() {
        return 8;
    }

    protected void writeTo(MkvDataOutput dout) {
        dout.writeDouble(value);
    }
}
