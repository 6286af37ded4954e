package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.OutputByteBuffer;

/**
 * Abstract class encapsulating  values for  <code>MkvField</code> 
 * objects.
 */
@Keep
@KeepPublicClassMemberNames
public abstract class MkvValue implements Cloneable {

	/** 
	 * Builder function for integer values 
	 */
	public static MkvValue create(int val) {
		// Each factory picks the subclass from the Java type of its argument; an int given here
		// becomes a plain INT value.
		return new MkvValueInt(val);
	}

	/** 
	 * Builder function for date values
	 */
	public static MkvValue createAsDate(int val) {
		// Dates reuse the int storage of MkvValueInt and differ only in the type they report.
		return new MkvValueDate(val);
	}

	/** 
	 * Builder function for time values 
	 */
	public static MkvValue createAsTime(int val) {
		// Times reuse the int storage of MkvValueInt and differ only in the type they report.
		return new MkvValueTime(val);
	}

	/** 
	 * Builder function for floating point values 
	 */
	public static MkvValue create(double val) {
		return new MkvValueReal(val);
	}

	/** 
	 * Builder function for string values 
	 */
	public static MkvValue create(String val) {
		// A null string is stored as an empty string, so the new value's getString does not return
		// null.
		return new MkvValueStr(val);
	}

	/** 
	 * clone builder  
	 */
	public static MkvValue create(MkvValue val) {
		// Copies through the value's own clone, so the result keeps its concrete type; a null
		// argument throws NullPointerException.
		return (MkvValue) val.clone();
	}

	/**
	 * @coverage_exclude
	 */
	public abstract MkvFieldType getType();

	/** 
	 * returns a clone of the object 
	 */
	public abstract Object clone();

	/** 
	 * sets the value from a compatible value
	 */
	public abstract void set(MkvValue val);

	/** 
	 * checks compatibility for the type
	 */
	public abstract boolean iscompatible(int ftype);

	/** 
	 * returns the string of the type
	 */
	public abstract String getTypeName();

	/** 
	 * check equality of values   
	 */
	public abstract boolean isequal(MkvValue v);

	/** 
	 * equality for  <code>Object</code> method
	 */ 
	public abstract boolean equals(Object obj);

	/** 
	 * hash code for  <code>Object</code> methods
	 */
	@Override
	public abstract int hashCode();

	/**
	 * @coverage_exclude
	 */
	public abstract int getInt();

	/** 
	 * @coverage_exclude
	 */
	public abstract double getReal();

	/** 
	 * @coverage_exclude
	 */
	public abstract String getString();

	/**
	 * @coverage_exclude
	 */
	public abstract void setInt(int val);

	/** 
	 * @coverage_exclude
	 */
	public abstract void setReal(double val);

	/** 
	 * @coverage_exclude
	 */
	public abstract void setString(String val);

	/** 
	 * @coverage_exclude
	 */
	abstract void setString(char[] val);

	/** 
	 * toString for  <code>Object</code> methods 
	 */
	@Override
	public abstract String toString();

	/** 
	 * @coverage_exclude
	 */
	protected abstract int getSupplySize();

	/** 
	 * @coverage_exclude
	 */
	protected abstract void writeSupply(OutputByteBuffer dout);

	/** 
	 * @coverage_exclude
	 */
	protected abstract int getFunCallSize();

	/** 
	 * @coverage_exclude
	 */
	protected abstract void writeFunCall(OutputByteBuffer dout);

}
