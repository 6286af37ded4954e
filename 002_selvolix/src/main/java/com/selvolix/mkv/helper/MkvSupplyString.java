/*
 * Presents one String as an MkvSupply with a single field at index 0 of type STR; every other
 * index reports unset.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

class MkvSupplyString implements MkvSupply {

	private final String value;

	MkvSupplyString(String value) {
		this.value = value;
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
	 * Always -1, so a walk starting at firstIndex visits only index 0.
	 */
	public int nextIndex(int prev) {
		return -1;
	}

	/**
	 * Index 0 counts as set whatever the stored value is, null included.
	 */
	public boolean isSet(int idx) {
		return idx == 0;
	}

	public MkvFieldType getType(int idx) throws MkvException {
		if (idx == 0)
			return MkvFieldType.STR;
		throw new MkvException("Field not set");
	}

	/**
	 * Index 0 holds a string, so a numeric read there throws "Wrong index" rather than "Field not
	 * set".
	 */
	public int getInt(int idx) throws MkvException {
		if (idx == 0)
			throw new MkvException("Wrong index");
		throw new MkvException("Field not set");
	}

	public double getDouble(int idx) throws MkvException {
		if (idx == 0)
			throw new MkvException("Wrong index");
		throw new MkvException("Field not set");
	}

	public CharSequence getCharSequence(int idx) throws MkvException {
		if (idx == 0)
			return value;
		throw new MkvException("Field not set");
	}

	public String getString(int idx) throws MkvException {
		if (idx == 0)
			return value;
		throw new MkvException("Field not set");
	}

	public Object getObject(int idx) throws MkvException {
		if (idx == 0)
			return value;
		throw new MkvException("Field not set");
	}

}
