/*
 * An MkvValue that stores one 32-bit int and serializes it as 4 bytes. Real and string reads give
 * 0.0 and the empty string, and setters for those kinds do nothing. DateValue and TimeValue extend
 * it and reuse its field and output methods.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.utils.MkvDataOutput;

class IntValue extends MkvValue {
    int value;

    public IntValue(int val) {
        value = val;
    }

    public IntValue(IntValue val) {
        value = val.value;
    }

    /**
     * A value is copied only when its type code passes iscompatible; any other value leaves this
     * one unchanged.
     */
    public void set(MkvValue val) {
        if(iscompatible(val.getType().intValue())) {
            value = val.getInt();
        }
    }

    /**
     * Only codes 2, 3 and 4 pass, and any other code turns set into a no-op.
     */
    public final boolean iscompatible(int ftype) {
        return ftype == 2 ||
            ftype == 4 ||
            ftype == 3;
    }

    public MkvFieldType getType() {
        return MkvFieldType.INT;
    }

    public Object clone() {
        return new IntValue(value);
    }

    public String getTypeName() {
        return "INT";
    }

    /**
     * isequal looks at the INT tag, but equals below uses instanceof. For example, new
     * IntValue(5).equals(new DateValue(5)) is true, yet isequal between the same two values is
     * false.
     */
    public boolean isequal(MkvValue v) {
        if(v.getType() == MkvFieldType.INT)
            return value == v.getInt();
        return false;
    }

    public boolean equals(Object obj) {
        if(obj instanceof IntValue)
            return (value == ((IntValue)obj).getInt());
        return false;
    }

    public int hashCode() {
        return value;
    }

    public int getInt() {
        return value;
    }

    public double getReal() {
        return 0.0;
    }

    public String getString() {
        return "";
    }

    public void setInt(int val) {
        value = val;
    }

    public void setReal(double val) {
    }

    public void setString(String val) {
    }

    void setChars(char val[]) {
    }

    public String toString() {
        return Integer.toString(value);
    }

    /**
     * Both size methods report 4 because the int is written as four bytes.
     */
    protected int getByteLength() {
        return 4;
    }

    protected void readFrom(MkvDataOutput dout) {
        dout.writeInt(value);
    }

    protected int getStorageIndex() {
        return 4;
    }

    protected void writeTo(MkvDataOutput dout) {
        dout.writeInt(value);
    }
}
