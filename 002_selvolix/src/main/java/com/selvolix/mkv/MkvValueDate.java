/*
 * Integer value tagged as DATE. Storage, conversion and byte output all come from the parent; only
 * type reporting, cloning and equality are replaced.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;

final class MkvValueDate extends MkvValueInt {

	public MkvValueDate(final int val) {
		super(val);
	}

	public MkvValueDate(final MkvValueInt val) {
		super(val);
	}

	@Override
	public MkvFieldType getType() {
		return MkvFieldType.DATE;
	}

	@Override
	public Object clone() {
		// Rebuilding as MkvValueDate keeps the DATE tag, where the inherited clone would yield a
		// plain INT.
		return new MkvValueDate(vI);
	}

	@Override
	public String getTypeName() {
		return "DATE";
	}

	@Override
	public boolean isequal(final MkvValue v) {
		if (v.getType() == MkvFieldType.DATE) {
			return (vI == v.getInt());
		}
		return false;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof MkvValueDate)
			return (vI == ((MkvValueInt) obj).getInt());
		else
			return false;
	}

}
