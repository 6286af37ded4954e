/*
 * Translates between field types and two-letter codes: the first letter marks single or multiple
 * values, and its case marks output fields. It also tests chars against a type marker. toCode
 * picks the lower- or upper-case table from the output flag. fromCode reads a shared static map
 * holding both cases for each type, so the output flag does not survive a round trip.
 */
package com.selvolix.utils;

import com.selvolix.mkv.enums.MkvFieldType;

import java.util.HashMap;

public class FieldTypeCodes {
	/**
	 * Filled once in the static block and only read afterwards.
	 */
	static HashMap typeByName = new HashMap();
	static {
		// Code format: first char S/M (single/multiple value), lower case for
		// output fields and upper case otherwise; second char is the data type.
		typeByName.put("SN", MkvFieldType.INT);
		typeByName.put("SD", MkvFieldType.DATE);
		typeByName.put("ST", MkvFieldType.TIME);
		typeByName.put("SS", MkvFieldType.STR);
		typeByName.put("SR", MkvFieldType.REAL);
		typeByName.put("MN", MkvFieldType.M_INT);
		typeByName.put("MT", MkvFieldType.M_TIME);
		typeByName.put("MD", MkvFieldType.M_DATE);
		typeByName.put("MS", MkvFieldType.M_STR);
		typeByName.put("MR", MkvFieldType.M_REAL);
		typeByName.put("sN", MkvFieldType.INT);
		typeByName.put("sD", MkvFieldType.DATE);
		typeByName.put("sT", MkvFieldType.TIME);
		typeByName.put("sS", MkvFieldType.STR);
		typeByName.put("sR", MkvFieldType.REAL);
		typeByName.put("mN", MkvFieldType.M_INT);
		typeByName.put("mT", MkvFieldType.M_TIME);
		typeByName.put("mD", MkvFieldType.M_DATE);
		typeByName.put("mS", MkvFieldType.M_STR);
		typeByName.put("mR", MkvFieldType.M_REAL);
	}

	/**
	 * Any unlisted type value falls back to "SN", matching the INT that fromCode returns for
	 * unknown strings.
	 */
	public static final String toUpperCode(int type) {
		switch (type) {
		case MkvFieldType.STR_code:
			return "SS";
		case MkvFieldType.REAL_code:
			return "SR";
		case MkvFieldType.INT_code:
			return "SN";
		case MkvFieldType.DATE_code:
			return "SD";
		case MkvFieldType.TIME_code:
			return "ST";
		case MkvFieldType.M_STR_code:
			return "MS";
		case MkvFieldType.M_REAL_code:
			return "MR";
		case MkvFieldType.M_INT_code:
			return "MN";
		case MkvFieldType.M_DATE_code:
			return "MD";
		case MkvFieldType.M_TIME_code:
			return "MT";
		default:
			return "SN";
		}
	}

	public static final String toLowerCode(int type) {
		switch (type) {
		case MkvFieldType.STR_code:
			return "sS";
		case MkvFieldType.REAL_code:
			return "sR";
		case MkvFieldType.INT_code:
			return "sN";
		case MkvFieldType.DATE_code:
			return "sD";
		case MkvFieldType.TIME_code:
			return "sT";
		case MkvFieldType.M_STR_code:
			return "mS";
		case MkvFieldType.M_REAL_code:
			return "mR";
		case MkvFieldType.M_INT_code:
			return "mN";
		case MkvFieldType.M_DATE_code:
			return "mD";
		case MkvFieldType.M_TIME_code:
			return "mT";
		default:
			return "sN";
		}
	}

	public static final String toCode(int type, boolean isOutput) {
		return isOutput ? toLowerCode(type) : toUpperCode(type);
	}

	/**
	 * An unknown or null key yields INT. For example, "sN", "SN" and "XY" all give INT.
	 */
	public static final MkvFieldType fromCode(String str) {
		MkvFieldType code = (MkvFieldType) typeByName.get(str);
		return (code != null) ? code : MkvFieldType.INT;
	}
	/**
	 * Field Type Marker character.
	 */
	private static final int TYPE_MARKER = 0x31; // ASCII code of '1'.
	/** Bit ignored when comparing a char against the type marker. */
	private static final int VECTOR_FLAG = 0x40;
	/**
	 * Clearing bit 0x40 on both sides lets both 0x31 and 0x71 count as the marker, since 0x71 &
	 * ~0x40 is 0x31.
	 */
	public static final boolean isTypeMarker(char c) {
		return (TYPE_MARKER & (~VECTOR_FLAG)) == (c & (~VECTOR_FLAG));
	}

	/**
	 * True for any char with bit 0x40 set, not only for marker chars.
	 */
	public static final boolean hasVectorFlag(char c) {
		return (VECTOR_FLAG & c) != 0;
	}

}
