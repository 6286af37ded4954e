/*
 * Adapts a plain Object array into an MkvSupply whose field index is the array position. The
 * constructor copies the array once and turns each accepted element into a String, Double or
 * Integer with a matching MkvFieldType, or into null for an unset slot. Every later call reads
 * only these two parallel arrays, never the caller's array. Iteration skips null slots, and the
 * typed getters throw MkvException with "Field not set" for unset or out-of-range indexes and "Bad
 * type" when the stored type differs.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvValue;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

class MkvSupplyObjectArray implements MkvSupply {

	/**
	 * Converted values, parallel to types; a null entry marks an unset field, and that null is
	 * what the index and getter methods test.
	 */
	private final Object[] values;
	private final MkvFieldType[] types;

	/**
	 * Throws ClassCastException for any element that is not null, a CharSequence, Double, Integer
	 * or MkvValue, such as a Long or Float, so no half-built supply escapes.
	 */
	MkvSupplyObjectArray(Object[] values) {
		this.values = new Object[values.length];
		types = new MkvFieldType[values.length];
		for (int i = values.length - 1; i >= 0; --i) {
			this.values[i] = values[i];
			Object obj = this.values[i];
			if (obj == null)
				types[i] = null;
			else if (obj instanceof CharSequence) {
				types[i] = MkvFieldType.STR;
				// Stores a String copy, so a later change to a mutable CharSequence such as a
				// StringBuilder is not seen here.
				this.values[i] = obj.toString();
			} else if (obj instanceof Double)
				types[i] = MkvFieldType.REAL;
			else if (obj instanceof Integer)
				types[i] = MkvFieldType.INT;
			else if (obj instanceof MkvValue) {
				MkvValue v = (MkvValue) obj;
				// An MkvValue is unwrapped into a plain Java value. DATE and TIME both become INT,
				// so getType later reports INT for them, and any other type code leaves the slot
				// unset.
				switch (v.getType().intValue()) {
				case MkvFieldType.STR_code:
					types[i] = MkvFieldType.STR;
					this.values[i] = v.getString();
					break;
				case MkvFieldType.REAL_code:
					types[i] = MkvFieldType.REAL;
					this.values[i] = new Double(v.getReal());
					break;
				case MkvFieldType.INT_code:
				case MkvFieldType.DATE_code:
				case MkvFieldType.TIME_code:
					types[i] = MkvFieldType.INT;
					this.values[i] = new Integer(v.getInt());
					break;
				default:
					types[i] = null;
					this.values[i] = null;
				}
			} else
				throw new ClassCastException();
		}
	}

	public int firstIndex() {
		for (int i = 0; i < values.length; ++i)
			if (values[i] != null)
				return i;
		return -1;
	}

	public int lastIndex() {
		for (int i = values.length - 1; i >= 0; --i)
			if (values[i] != null)
				return i;
		return -1;
	}

	/**
	 * A negative prev restarts the scan at 0. Example: values {null, "a", null, 3} give firstIndex
	 * 1, nextIndex(1) 3 and nextIndex(3) -1.
	 */
	public int nextIndex(int prev) {
		if (prev < 0)
			prev = -1;
		for (int i = prev + 1; i < values.length; ++i)
			if (values[i] != null)
				return i;
		return -1;
	}

	public boolean isSet(int idx) {
		if ((idx < 0) || (idx >= values.length))
			return false;
		return values[idx] != null;
	}

	public MkvFieldType getType(int idx) throws MkvException {
		if ((idx < 0) || (idx >= values.length) || (types[idx] == null))
			throw new MkvException("Field not set");
		return types[idx];
	}

	/**
	 * Reports "Bad type" only for a set field of another type; an out-of-range index or a null
	 * slot gets "Field not set".
	 */
	public int getInt(int idx) throws MkvException {
		if ((idx >= 0) && (idx < values.length) && (values[idx] != null)) {
			if (types[idx] == MkvFieldType.INT) {
				if (values[idx] instanceof Integer)
					return ((Integer) values[idx]).intValue();
				if (values[idx] instanceof MkvValue)
					return ((MkvValue) values[idx]).getInt();
			} else
				throw new MkvException("Bad type");
		}
		throw new MkvException("Field not set");
	}

	public double getDouble(int idx) throws MkvException {
		if ((idx >= 0) && (idx < values.length) && (values[idx] != null)) {
			if (types[idx] == MkvFieldType.REAL) {
				if (values[idx] instanceof Double)
					return ((Double) values[idx]).doubleValue();
				if (values[idx] instanceof MkvValue)
					return ((MkvValue) values[idx]).getReal();

			} else
				throw new MkvException("Bad type");
		}
		throw new MkvException("Field not set");
	}

	public CharSequence getCharSequence(int idx) throws MkvException {
		if ((idx >= 0) && (idx < values.length) && (values[idx] != null)) {
			if (types[idx] == MkvFieldType.STR) {
				if (values[idx] instanceof CharSequence)
					return (CharSequence) values[idx];
				if (values[idx] instanceof MkvValue)
					return ((MkvValue) values[idx]).getString();
			} else
				throw new MkvException("Bad type");
		}
		throw new MkvException("Field not set");
	}

	public String getString(int idx) throws MkvException {
		return getCharSequence(idx).toString();
	}

	/**
	 * Returns the converted object (String, Double or Integer) rather than the element originally
	 * passed in.
	 */
	public Object getObject(int idx) throws MkvException {
		if ((idx >= 0) && (idx < values.length) && (values[idx] != null))
			return values[idx];
		throw new MkvException("Field not set");
	}

}
