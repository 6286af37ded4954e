/*
 * Holds a single int as a field value. INT, TIME and DATE values share this storage, and each
 * writes it as a 4-byte int for both supply and function-call output. Real and string accessors
 * are inert: getters return 0.0 or an empty string, and setters do nothing.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.utils.OutputByteBuffer;

class MkvValueInt extends MkvValue {

	int vI;

	public MkvValueInt(final int val) {
		vI = val;
	}

	public MkvValueInt(final MkvValueInt val) {
		vI = val.vI;
	}

	@Override
	public void set(final MkvValue val) {
		// Accepts an INT, TIME or DATE source, so copying a DATE of 5 into this INT sets vI to 5;
		// any other source type leaves vI unchanged.
		if (iscompatible(val.getType().intValue()))
			vI = val.getInt();
	}

	@Override
	public final boolean iscompatible(final int ftype) {
		return ((ftype == MkvFieldType.INT_code) || (ftype == MkvFieldType.TIME_code) || (ftype == MkvFieldType.DATE_code));
	}

	@Override
	public MkvFieldType getType() {
		return MkvFieldType.INT;
	}

	@Override
	public Object clone() {
		return new MkvValueInt(vI);
	}

	@Override
	public String getTypeName() {
		return "INT";
	}

	@Override
	public boolean isequal(final MkvValue v) {
		// Matches on the exact reported type, so an INT and a DATE holding the same number are not
		// isequal.
		if (v.getType() == MkvFieldType.INT) {
			return (vI == v.getInt());
		}
		return false;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof MkvValueInt)
			return (vI == ((MkvValueInt) obj).getInt());
		else
			return false;
	}

	@Override
	public int hashCode() {
		return vI;
	}

	@Override
	public int getInt() {
		return vI;
	}

	@Override
	public double getReal() {
		return 0.0;
	}

	@Override
	public String getString() {
		return "";
	}

	@Override
	public void setInt(final int val) {
		vI = val;
	}

	@Override
	public void setReal(final double val) {
	}

	@Override
	public void setString(final String val) {
	}

	@Override
	void setString(final char[] val) {
	}

	@Override
	public String toString() {
		return Integer.toString(vI);
	}

	@Override
	protected int getSupplySize() {
		return 4;
	}

	@Override
	protected void writeSupply(final OutputByteBuffer dout) {
		dout.writeInt(vI);
	}

	@Override
	protected int getFunCallSize() {
		return 4;
	}

	@Override
	protected void writeFunCall(final OutputByteBuffer dout) {
		dout.writeInt(vI);
	}

}
