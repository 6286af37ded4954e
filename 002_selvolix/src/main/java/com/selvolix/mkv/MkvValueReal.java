/*
 * Holds a double as a field value, written as 8 bytes for both supply and function-call output.
 * Only REAL sources are taken by set. Int and string accessors are inert: getters return 0 or an
 * empty string, and setters do nothing.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.utils.OutputByteBuffer;

final class MkvValueReal extends MkvValue {

	double vR;

	public MkvValueReal(final double val) {
		vR = val;
	}

	public MkvValueReal(final MkvValueReal val) {
		vR = val.vR;
	}

	@Override
	public void set(final MkvValue val) {
		// The type check guards the cast that follows, and a non-REAL source is ignored.
		if (val.getType() == MkvFieldType.REAL)
			vR = ((MkvValueReal) val).vR;
	}

	@Override
	public boolean iscompatible(final int ftype) {
		return (ftype == MkvFieldType.REAL_code);
	}

	@Override
	public MkvFieldType getType() {
		return MkvFieldType.REAL;
	}

	@Override
	public Object clone() {
		return new MkvValueReal(vR);
	}

	@Override
	public String getTypeName() {
		return "REAL";
	}

	@Override
	public boolean isequal(final MkvValue v) {
		if (v.getType() == MkvFieldType.REAL) {
			return (vR == ((MkvValueReal) v).vR);
		}
		return false;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof MkvValueReal)
			return (vR == ((MkvValueReal) obj).getReal());
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Mapping -0.0 to 0.0 gives both zeros the same bits, which matches equals, where -0.0 ==
		// 0.0 is true. The high and low 32 bits are then XORed into the int hash.
		final long bits = Double.doubleToLongBits(vR == 0.0 ? 0.0 : vR);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public int getInt() {
		return 0;
	}

	@Override
	public double getReal() {
		return vR;
	}

	@Override
	public String getString() {
		return "";
	}

	@Override
	public void setInt(final int val) {
	}

	@Override
	public void setReal(final double val) {
		vR = val;
	}

	@Override
	public void setString(final String val) {
	}

	@Override
	void setString(final char[] val) {
	}

	@Override
	public String toString() {
		return Double.toString(vR);
	}

	@Override
	protected int getSupplySize() {
		return 8;
	}

	@Override
	protected void writeSupply(final OutputByteBuffer dout) {
		dout.writeDouble(vR);
	}

	@Override
	protected int getFunCallSize() {
		return 8;
	}

	@Override
	protected void writeFunCall(final OutputByteBuffer dout) {
		dout.writeDouble(vR);
	}

}
