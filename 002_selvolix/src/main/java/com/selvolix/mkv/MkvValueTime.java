/*
 * Integer value tagged as TIME. Storage, conversion and byte output all come from the parent; only
 * type reporting, cloning and equality are replaced.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;

final class MkvValueTime extends MkvValueInt {

	public MkvValueTime(final int val) {
		super(val);
	}

	public MkvValueTime(final MkvValueInt val) {
		super(val);
	}

	@Override
	public MkvFieldType getType() {
		return MkvFieldType.TIME;
	}

	@Override
	public Object clone() {
		// Rebuilding as MkvValueTime keeps the TIME tag, where the inherited clone would yield a
		// plain INT.
		return new MkvValueTime(vI);
	}

	@Override
	public String getTypeName() {
		return "TIME";
	}

	@Override
	public boolean isequal(final MkvValue v) {
		if (v.getType() == MkvFieldType.TIME) {
			return ((vI) == v.getInt());
		}
		return false;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof MkvValueTime)
			return (vI == ((MkvValueInt) obj).getInt());
		else
			return false;
	}

}
