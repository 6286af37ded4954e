/*
 * An MkvValue that stores a String and never holds null, because the constructor, setString and
 * setChars all turn null into the empty string. It is written out as a C-style string, and its
 * size methods count one trailing terminator.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.utils.MkvDataOutput;

final class StringValue extends MkvValue {
    String value;

    public StringValue(String val) {
        value = val != null ? val : "";
    }

    /**
     * The String is shared, not copied, which is harmless because a String cannot be changed.
     */
    public StringValue(StringValue val) {
        value = val.value;
    }

    /**
     * Copies only from another STR value; any other type leaves this one unchanged.
     */
    public void set(MkvValue val) {
        if(val.getType() == MkvFieldType.STR) {
            this.value = ((StringValue)val).value;
        }
    }

    /**
     * Only type code 0 passes.
     */
    public boolean iscompatible(int ftype) {
        return ftype == 0;
    }

    public MkvFieldType getType() {
        return MkvFieldType.STR;
    }

    public Object clone() {
        return new StringValue(value);
    }

    public String getTypeName() {
        return "STR";
    }

    public boolean isequal(MkvValue v) {
        if(v.getType() == MkvFieldType.STR)
            return value.equals(((StringValue)v).value);
        return false;
    }

    /**
     * Compares by content; this only works because value is never null.
     */
    public boolean equals(Object obj) {
        if(obj instanceof StringValue)
            return value.equals(((StringValue)obj).getString());
        return false;
    }

    public int hashCode() {
        return value.hashCode();
    }

    public int getInt() {
        return 0;
    }

    public double getReal() {
        return 0.0;
    }

    public String getString() {
        return value;
    }

    public void setInt(int val) {
    }

    public void setReal(double val) {
    }

    public void setString(String val) {
        value = val != null ? val : "";
    }

    void setChars(char val[]) {
        value = val != null ? new String(val) : "";
    }

    public String toString() {
        return value;
    }

    /**
     * Counts the characters, one terminator and a 4-byte length prefix; for "abc" that is 3 + 1 +
     * 4 = 8.
     */
    protected int getByteLength() {
        return (value.length() + 1 + 4);
    }

    /**
     * Writes the length prefix, counting the terminator, and then the string; for "abc" the prefix
     * is 4.
     */
    protected void readFrom(MkvDataOutput dout) {
        dout.writeInt(value.length() + 1);
        dout.writeCString(value);
    }

    /**
     * Gives the character count plus the terminator, without the prefix; "abc" gives 4.
     */
    protected int getStorageIndex() {
        return value.length() + 1;
    }

    /**
     * Unlike readFrom, this writes only the C string, with no length prefix.
     */
    protected void writeTo(MkvDataOutput dout) {
        dout.writeCString(value);
    }
}
