package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvDataOutput;

/**
 * A <tt>MkvValue</tt> is a representation of a single value assumed by a field.
 * There are <tt>MkvValues</tt> representing integer (also as date or time),
 * real and string values.
 */
@Keep
@KeepPublicClassMemberNames
public abstract class MkvValue implements Cloneable {

    /**
     * Creates an integer <tt>MkvValue</tt>.
     * @param val the integer value used to initialize the <tt>MkvValue</tt>
     * @return an integer <tt>MkvValue</tt>
     */
    public static MkvValue create(int val) {
        // Each factory returns a new value of the matching concrete kind. Date and time values are
        // still ints, tagged differently.
        return new IntValue(val);
    }

    /**
     * Creates an integer <tt>MkvValue</tt> that will be considered of Date type.
     * @param val the integer value used to initialize the <tt>MkvValue</tt>
     * @return an integer <tt>MkvValue</tt>
     */
    public static MkvValue createAsDate(int val) {
        return new DateValue(val);
    }

    /**
     * Creates an integer <tt>MkvValue</tt> that will be considered of Time type.
     * @param val the integer value used to initialize the <tt>MkvValue</tt>
     * @return an integer <tt>MkvValue</tt>
     */
    public static MkvValue createAsTime(int val) {
        return new TimeValue(val);
    }

    /**
     * Creates a real <tt>MkvValue</tt>.
     * @param val the real value used to initialize the <tt>MkvValue</tt>
     * @return a real <tt>MkvValue</tt>
     */
    public static MkvValue create(double val) {
        return new RealValue(val);
    }

    /**
     * Creates a string <tt>MkvValue</tt>.
     * @param val the <tt>String</tt> used to initialize the <tt>MkvValue</tt>.
     * @return a string <tt>MkvValue</tt>
     */
    public static MkvValue create(String val) {
        return new StringValue(val);
    }

    /**
     * Copies the given value through clone. A null argument throws NullPointerException.
     */
    public static MkvValue create(MkvValue val) {
        return (MkvValue) val.clone();
    }

    /**
     * Returns the <tt>MkvFieldType</tt> associated to this <tt>MkvValue</tt>.
     * @return the <tt>MkvFieldType</tt> associated to this <tt>MkvValue</tt>
     */
    public abstract MkvFieldType getType();

    /**
     * Redeclared as public and abstract so every concrete value must provide its own copy, which
     * create(MkvValue) relies on.
     */
    @Override
    public abstract Object clone();

    /**
     * Sets this <tt>MkvValue</tt> so it will be equal to other.
     * @param other the intial value of this <tt>MkvValue</tt>
     */
    public abstract void set(MkvValue other);

    /**
     * Returns true if this <tt>MkvValue</tt> is compatible with fieldtype's
     * type.
     *
     * @param fieldtype a field type code
     * @return true if this <tt>MkvValue</tt> is compatible with fieldtype's
     * type
     * @see com.selvolix.mkv.enums.MkvFieldType
     */
    public abstract boolean iscompatible(int fieldtype);

    /**
     * Returns the name of this <tt>MkvValue</tt>'s type.
     * @return the name of this <tt>MkvValue</tt>'s type
     */
    public abstract String getTypeName();

    /**
     * Returns true if this <tt>MkvValue</tt> is compatible with other and has
     * the same value expressed in it's own type representation
     *
     * @param other other the other <tt>MkvValue</tt> to use for comparison.
     * @return true if this <tt>MkvValue</tt> is compatible with other and has
     * the same value expressed in it's own type representation
     */
    public abstract boolean isequal(MkvValue other);

    /**
     * Returns true if this <tt>MkvValue</tt> is equal to obj.
     *
     * @param obj other the other object to use for comparison.
     * @return true if this <tt>MkvValue</tt> is equal to obj.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * Returns a hash code value for this <tt>MkvValue</tt>.
     * @return a hash code value for this <tt>MkvValue</tt>
     */
    @Override
    public abstract int hashCode();

    /**
     * Returns the integer representation of this <tt>MkvValue</tt> regardless
     * of it's real <tt>MkvType</tt>.
     *
     * @return an <tt>int</tt> representing the value
     */
    public abstract int getInt();

    /**
     * Returns the real representation of this <tt>MkvValue</tt> regardless of
     * it's real <tt>MkvType</tt>.
     *
     * @return a <tt>double</tt> representing the value of this
     * <tt>MkvValue</tt>
     */
    public abstract double getReal();

    /**
     * Returns the String representation of this <tt>MkvValue</tt> regardless of
     * it's real <tt>MkvType</tt>.
     *
     * @return a <tt>String</tt> representing the value
     */
    public abstract String getString();

    /**
     * Sets the <tt>MkvValue</tt> to an integer value.
     *
     * @param i
     *            an integer value
     */
    public abstract void setInt(int i);

    /**
     * Sets the <tt>MkvValue</tt> to a real value.
     *
     * @param d
     *            an real value
     */
    public abstract void setReal(double d);

    /**
     * Sets the <tt>MkvValue</tt> to a String value.
     *
     * @param s
     *            an String value
     */
    public abstract void setString(String s);

    /**
     * Sets the <tt>MkvValue</tt> to a character array value.
     *
     * @param c
     *            a character array value
     */
    abstract void setChars(char[] c);

    /**
     * Returns a human friendly representation of this <tt>MkvValue</tt>.
     *
     * @return a human friendly representation of this <tt>MkvValue</tt>.
     */
    @Override
    public abstract String toString();

    /**
     * Write this MkvValue in the specified MkvDataOutput.
     *
     * @param dos The MkvDataOutput where to write the MkvValue.
     */
    protected abstract void writeTo(MkvDataOutput dos);

    /**
     * Read from the specified MkvDataOuput to update this MkvValue.
     *
     * @param dos The MkvDataOutput from where to read.
     */
    protected abstract void readFrom(MkvDataOutput dos);

    /**
     * @return Returns the byte length of this <tt>MkvValue</tt>.
     */
    protected abstract int getByteLength();

    /**
     * @return Returns the MkvDataOuput store index of this <tt>MkvValue</tt>.
     */
    protected abstract int getStorageIndex();
}
