/*
 * Holds a string as a field value and never stores null: the constructor and both setString forms
 * replace null with an empty string. Supply output is a length prefix followed by the C string,
 * while function-call output is the C string alone. The two size methods must stay in step with
 * what the write methods emit.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.utils.OutputByteBuffer;

final class MkvValueStr extends MkvValue {

	String vS;

	public MkvValueStr(final String val) {
		vS = (val != null) ? val : "";
	}

	public MkvValueStr(final MkvValueStr val) {
		vS = val.vS;
	}

	@Override
	public void set(final MkvValue val) {
		// The type check guards the cast that follows, and a non-STR source leaves vS as it was.
		if (val.getType() == MkvFieldType.STR)
			vS = ((MkvValueStr) val).vS;
	}

	@Override
	public boolean iscompatible(final int ftype) {
		return (ftype == MkvFieldType.STR_code);
	}

	@Override
	public MkvFieldType getType() {
		return MkvFieldType.STR;
	}

	@Override
	public Object clone() {
		return new MkvValueStr(vS);
	}

	@Override
	public String getTypeName() {
		return "STR";
	}

	@Override
	public boolean isequal(final MkvValue v) {
		if (v.getType() == MkvFieldType.STR) {
			return vS.equals(((MkvValueStr) v).vS);
		}
		return false;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof MkvValueStr)
			return vS.equals(((MkvValueStr) obj).getString());
		else
			return false;
	}

	@Override
	public int hashCode() {
		return vS.hashCode();
	}

	@Override
	public int getInt() {
		return 0;
	}

	@Override
	public double getReal() {
		return 0.0;
	}

	@Override
	public String getString() {
		return vS;
	}

	@Override
	public void setInt(final int val) {
	}

	@Override
	public void setReal(final double val) {
	}

	@Override
	public void setString(final String val) {
		vS = (val != null) ? val : "";
	}

	@Override
	void setString(final char[] val) {
		vS = (val != null) ? new String(val) : "";
	}

	@Override
	public String toString() {
		return vS;
	}

	/**
	 * For "abc" this is 3 characters, 1 terminator and 4 for the length int, giving 8.
	 */
	@Override
	protected int getSupplySize() {
		// length of string + 0 terminator + length integer
		return vS.length() + 1 + 4;
	}

	/**
	 * For "abc" the prefix written is 4, the character count plus the terminator, and the string
	 * itself follows.
	 */
	@Override
	protected void writeSupply(final OutputByteBuffer dout) {
		// length of string + 0 terminator
		dout.writeInt(vS.length() + 1);
		dout.writeCString(vS);
	}

	@Override
	protected int getFunCallSize() {
		// string + 0 terminator
		return vS.length() + 1;
	}

	@Override
	protected void writeFunCall(final OutputByteBuffer dout) {
		dout.writeCString(vS);
	}

}
