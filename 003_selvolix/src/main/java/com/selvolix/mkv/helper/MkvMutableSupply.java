package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.utils.BitMaskUtil;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
 * Implements a mutable version of a <code>MkvSupply</code> object.
 *
 */
@Keep
public class MkvMutableSupply implements MkvSupply {

	/**
	 * Shared empty arrays for types with no fields of a kind; the copy constructor compares
	 * against them by identity.
	 */
	private static final int[] EMPTY_INTS = {};
	private static final double[] EMPTY_DOUBLES = {};
	private static final String[] EMPTY_STRINGS = {};
	private final MkvType type;
	private final int[] ints;
	private final double[] doubles;
	private final String[] strings;
	/**
	 * One bit per field index; a value counts only while its bit is set.
	 */
	private final int[] setMask;

	/**
	 * Creates a new <code>MkvMutableSupply</code> object associated to the
	 * given type.
	 * 
	 * @param type
	 *            the type for this supply
	 */

	@Keep
	public MkvMutableSupply(MkvType type) {
		if (type == null)
			throw new NullPointerException();
		this.type = type;
		int count = type.getTypeNum(MkvFieldType.INT_code);
		ints = (count > 0) ? new int[count] : EMPTY_INTS;
		count = type.getTypeNum(MkvFieldType.REAL_code);
		doubles = (count > 0) ? new double[count] : EMPTY_DOUBLES;
		count = type.getTypeNum(MkvFieldType.STR_code);
		strings = (count > 0) ? new String[count] : EMPTY_STRINGS;
		// The mask is sized by the type, not by the field count.
		count = type.masksize();
		setMask = (count > 0) ? new int[count] : EMPTY_INTS;
	}

	/**
	 * Creates a new <code>MkvMutableSupply</code> object copying the supply.
	 * 
	 * @param supply
	 *            the supply to copy.
	 */

	@Keep
	public MkvMutableSupply(MkvMutableSupply supply) {
		this.type = supply.type;
		// Arrays are cloned so the copy and the source change independently. The shared empty
		// arrays are kept shared. String elements are not copied, as Strings are immutable.
		this.ints = supply.ints != EMPTY_INTS ? supply.ints.clone() : EMPTY_INTS;
		this.doubles = supply.doubles != EMPTY_DOUBLES ? supply.doubles.clone() : EMPTY_DOUBLES;
		this.strings = supply.strings != EMPTY_STRINGS ? supply.strings.clone() : EMPTY_STRINGS;
		this.setMask = supply.setMask != EMPTY_INTS ? supply.setMask.clone() : EMPTY_INTS;
	}

	/**
	 * Creates a new <code>MkvMutableSupply</code> object associated to the
	 * type of the given record.
	 * 
	 * @param rec
	 *            the record from which it is created the supply
	 */

	@Keep
	public MkvMutableSupply(MkvRecord rec) {
		this(rec.getMkvType());
	}

	/**
	 * Sets the value identified by the field index, with the given string.
	 * 
	 * @param pos
	 *            the field index
	 * @param value
	 *            the string to set
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field index is invalid
	 * @throws java.lang.NumberFormatException
	 *             if the string cannot be parsed for a numeric field
	 */

	@Keep
	public void setField(int pos, String value) throws ArrayIndexOutOfBoundsException, java.lang.NumberFormatException {
		// A null value unsets the field instead of storing null.
		if (value == null) {
			unsetField(pos);
			return;
		}

		switch (type.getFieldType(pos).intValue()) {
			case MkvFieldType.STR_code:
				// The mask bit is set only after the store succeeds. A failed parse therefore
				// leaves the previous value and state unchanged.
				strings[type.getFieldTypeIndex(pos)] = value;
				BitMaskUtil.set(setMask, pos);
				break;
			case MkvFieldType.REAL_code:
				doubles[type.getFieldTypeIndex(pos)] = Double.parseDouble(value);
				BitMaskUtil.set(setMask, pos);
				break;
			case MkvFieldType.INT_code:
			case MkvFieldType.DATE_code:
			case MkvFieldType.TIME_code:
				ints[type.getFieldTypeIndex(pos)] = Integer.parseInt(value);
				BitMaskUtil.set(setMask, pos);
				break;
			// Unknown field types are ignored, and the field stays unset.
			default:
				break;
		}

	}

	/**
	 * Sets the value identified by the field index, with the given integer.
	 * 
	 * @param pos
	 *            the field index
	 * @param value
	 *            the integer to set
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field index is invalid
	 */

	@Keep
	public void setField(int pos, int value) throws ArrayIndexOutOfBoundsException {

		switch (type.getFieldType(pos).intValue()) {
			case MkvFieldType.STR_code:
				// Stores the decimal text, for example 42 becomes "42".
				strings[type.getFieldTypeIndex(pos)] = Integer.toString(value);
				BitMaskUtil.set(setMask, pos);
				break;
			case MkvFieldType.REAL_code:
				doubles[type.getFieldTypeIndex(pos)] = value;
				BitMaskUtil.set(setMask, pos);
				break;
			case MkvFieldType.INT_code:
			case MkvFieldType.DATE_code:
			case MkvFieldType.TIME_code:
				ints[type.getFieldTypeIndex(pos)] = value;
				BitMaskUtil.set(setMask, pos);
				break;
			default:
				break;
		}

	}

	/**
	 * Sets the value identified by the field index, with the given double.
	 * 
	 * @param pos
	 *            the field index
	 * @param value
	 *            the double to set
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field index is invalid
	 */

	@Keep
	public void setField(int pos, double value) throws ArrayIndexOutOfBoundsException {

		switch (type.getFieldType(pos).intValue()) {
			case MkvFieldType.STR_code:
				strings[type.getFieldTypeIndex(pos)] = Double.toString(value);
				BitMaskUtil.set(setMask, pos);
				break;
			case MkvFieldType.REAL_code:
				doubles[type.getFieldTypeIndex(pos)] = value;
				BitMaskUtil.set(setMask, pos);
				break;
			case MkvFieldType.INT_code:
			case MkvFieldType.DATE_code:
			case MkvFieldType.TIME_code:
				// The cast truncates toward zero and clamps out-of-range values. For example, 2.9
				// gives 2, -2.9 gives -2, NaN gives 0, and 1e12 gives Integer.MAX_VALUE.
				ints[type.getFieldTypeIndex(pos)] = (int) value;
				BitMaskUtil.set(setMask, pos);
				break;
			default:
				break;
		}

	}

	/**
	 * Sets the value identified by the field index, with the given object. The
	 * input value will be set according to the field type (a string or a Number
	 * (Integer, Byte, Float or Double))
	 * 
	 * @param pos
	 *            the field index
	 * @param value
	 *            the object to set
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field index is invalid
	 */

	@Keep
	public void setField(int pos, Object value) throws ArrayIndexOutOfBoundsException {
		if (value == null) {
			unsetField(pos);
			return;
		}
		// Strings go through the String overload, so numeric fields parse the text instead of
		// casting it.
		if (value instanceof String) {
			setField(pos, (String) value);
			return;
		}

		switch (type.getFieldType(pos).intValue()) {
			case MkvFieldType.STR_code:
				strings[type.getFieldTypeIndex(pos)] = value.toString(); // force use of toString
				BitMaskUtil.set(setMask, pos);
				break;
			case MkvFieldType.REAL_code:
				// Any value other than a Number fails here with a ClassCastException.
				doubles[type.getFieldTypeIndex(pos)] = ((Number) value).doubleValue();
				BitMaskUtil.set(setMask, pos);
				break;
			case MkvFieldType.INT_code:
			case MkvFieldType.DATE_code:
			case MkvFieldType.TIME_code:
				// For a Double or Float, intValue truncates toward zero.
				ints[type.getFieldTypeIndex(pos)] = ((Number) value).intValue();
				BitMaskUtil.set(setMask, pos);
				break;
			default:
				break;
		}

	}

	/**
	 * Sets the value identified by the field name, with the given string.
	 * 
	 * @param field
	 *            the field name
	 * @param value
	 *            the string to set
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field name is invalid
	 */

	@Keep
	public void setField(String field, String value) throws ArrayIndexOutOfBoundsException {
		// The index is resolved by the type. An unknown name fails in the indexed overload.
		final int pos = type.getFieldIndex(field);
		setField(pos, value);
	}

	/**
	 * Sets the value identified by the field name, with the given int.
	 * 
	 * @param field
	 *            the field name
	 * @param value
	 *            the integer to set
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field name is invalid
	 */

	@Keep
	public void setField(String field, int value) throws ArrayIndexOutOfBoundsException {
		final int pos = type.getFieldIndex(field);
		setField(pos, value);
	}

	/**
	 * Sets the value identified by the field name, with the given double.
	 * 
	 * @param field
	 *            the field name
	 * @param value
	 *            the double to set
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field name is invalid
	 */

	@Keep
	public void setField(String field, double value) throws ArrayIndexOutOfBoundsException {
		final int pos = type.getFieldIndex(field);
		setField(pos, value);
	}

	/**
	 * Sets the value identified by the field name, with the given object. The
	 * input value will be set according to the field type (a string or a Number
	 * (Integer, Byte, Float or Double))
	 * 
	 * @param field
	 *            the field name
	 * @param value
	 *            the object to set
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field name is invalid
	 */

	@Keep
	public void setField(String field, Object value) throws ArrayIndexOutOfBoundsException {
		final int pos = type.getFieldIndex(field);
		setField(pos, value);
	}

	/**
	 * Dispatches on the source field type and lets setField convert to this supply's field type.
	 */
	public void copyFieldFrom(int toIdx, MkvSupply sup, int fromIdx) throws com.selvolix.mkv.exceptions.MkvException, ArrayIndexOutOfBoundsException, NumberFormatException {

		/* copies a field from a supply to this */
		switch (sup.getType(fromIdx).intValue()) {
			case MkvFieldType.STR_code:
				setField(toIdx, sup.getString(fromIdx));
				break;
			case MkvFieldType.REAL_code:
				setField(toIdx, sup.getDouble(fromIdx));
				break;
			case MkvFieldType.INT_code:
			case MkvFieldType.DATE_code:
			case MkvFieldType.TIME_code:
				setField(toIdx, sup.getInt(fromIdx));
				break;
			default:
				break;
		}
	}

	/* sets a field from a result set column, converting by the column's SQL type */
	public void setFieldFromResultSet(int toIdx, ResultSet rs, int rsIdx) throws java.sql.SQLException, ArrayIndexOutOfBoundsException {

		// The SQL type picks the JDBC getter, and setField then converts to the target field type.
		int colType = rs.getMetaData().getColumnType(rsIdx);

		// integral numerics of limited precision are read as ints, the rest as doubles
		switch (colType) {
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Example: NUMERIC(10,0) is read as int (a value beyond the int range as double), while
				// NUMERIC(10,2) is read as double. A precision of 0 is also read as double.
				if (
						(rs.getMetaData().getScale(rsIdx) <= 0) &&
								(rs.getMetaData().getPrecision(rsIdx) != 0) &&
								(rs.getMetaData().getPrecision(rsIdx) <= 12))
					colType = Types.INTEGER;
				else
					colType = Types.DOUBLE;
		}

		switch (colType) {
			case Types.BIGINT:
			case Types.DOUBLE:
				double result = rs.getDouble(rsIdx);
				// wasNull must follow the getter directly. SQL NULL becomes NaN, not a missing
				// value.
				if (rs.wasNull())
					result = Double.NaN;
				setField(toIdx, result);
				break;

			case Types.TIMESTAMP:
			case Types.DATE:
				java.sql.Date resultDate = rs.getDate(rsIdx);
				int mkvResultDate = 0;
				// A SQL NULL date becomes 0.
				if (rs.wasNull()) {
					mkvResultDate = 0;
				} else {
					mkvResultDate = MkvSupplyUtils.getMkvDate(resultDate);
				}
				setField(toIdx, mkvResultDate);
				break;

			case Types.INTEGER:
			case Types.SMALLINT:
				long longResult = rs.getLong(rsIdx);
				if (longResult != (int) longResult) {
					setField(toIdx, (double) longResult);
					break;
				}
				int intResult = (int) longResult;
				// A SQL NULL integer becomes 0, so it cannot be told apart from a real 0.
				if (rs.wasNull())
					intResult = 0;
				setField(toIdx, intResult);
				break;

			case Types.FLOAT:
				double floatResult = rs.getFloat(rsIdx);
				if (rs.wasNull())
					floatResult = Double.NaN;
				setField(toIdx, floatResult);
				break;
			case Types.BOOLEAN:
				// getBoolean returns false for SQL NULL, so a NULL is stored as 0.
				final int bRes = rs.getBoolean(rsIdx) ? 1 : 0;
				setField(toIdx, bRes);
				break;
			default:
				String strResult = rs.getString(rsIdx);
				if (strResult == null) {
					// A SQL NULL string is stored as the literal text "_NULL_", and the field
					// counts as set.
					strResult = "_NULL_";
				}
				setField(toIdx, strResult);
				break;
		}

	}

	/**
	 * Unset the value identified by the field index. After a field is unset,
	 * the getObject(int), getInt(int), getDouble(int) and getString(int)
	 * methods will throw a
	 * <code>com.selvolix.mkv.exceptions.MkvException</code>.
	 * 
	 * @param pos
	 *            the field index
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field index is invalid
	 */

	@Keep
	public void unsetField(int pos) throws ArrayIndexOutOfBoundsException {
		// Clears the bit first. Only string slots are nulled, because getString tests for null
		// instead of the mask.
		BitMaskUtil.clear(setMask, pos);
		switch (type.getFieldType(pos).intValue()) {
			case MkvFieldType.STR_code:
			case MkvFieldType.M_STR_code:
			case MkvFieldType.M_REAL_code:
			case MkvFieldType.M_INT_code:
			case MkvFieldType.M_DATE_code:
			case MkvFieldType.M_TIME_code:
				strings[type.getFieldTypeIndex(pos)] = null;
				break;
			default:
				break;
		}
	}

	/**
	 * Unset the value identified by the field name. After a field is unset, the
	 * getObject(int), getInt(int), getDouble(int) and getString(int) methods
	 * will throw a <code>com.selvolix.mkv.exceptions.MkvException</code>.
	 * 
	 * @param field
	 *            the field name
	 * @throws ArrayIndexOutOfBoundsException
	 *             if field name is invalid
	 */

	@Keep
	public void unsetField(String field) throws ArrayIndexOutOfBoundsException {
		final int pos = type.getFieldIndex(field);
		unsetField(pos);
	}

	/**
	 * Unset all the fields of this supply. After a field is unset, the
	 * getObject(int), getInt(int), getDouble(int) and getString(int) methods
	 * will throw a <code>MkvException</code>.
	 */

	@Keep
	public void clear() {
		// Numeric slots keep their old values; the cleared mask alone hides them.
		Arrays.fill(strings, null);
		BitMaskUtil.clearAllFrom(setMask,0);
	}

	/**
	 * Returns the current <code>MkvSupply</code> object. Modifications made to
	 * the current supply are not reflected in the returned one.
	 * 
	 * @return a copy of the current object
	 */

	@Keep
	public MkvSupply getSupply() {
		// Returns a copy, so later changes to this supply do not show in it.
		return new MkvMutableSupply(this);
	}

	@Override
	public int firstIndex() {
		return BitMaskUtil.firstSetBit(setMask);
	}

	@Override
	public int lastIndex() {
		return BitMaskUtil.lastSetBit(setMask);
	}

	@Override
	public int nextIndex(int idx) {
		// An index past the mask is reported as -1 instead of throwing.
		try {
			return BitMaskUtil.nextSetBit(setMask,idx);
		} catch (ArrayIndexOutOfBoundsException e) {
			return -1;
		}
	}

	@Override
	public boolean isSet(int idx) {
		// An index past the mask reads as not set.
		try {
			return BitMaskUtil.isSet(setMask,idx);
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	@Override
	public MkvFieldType getType(int idx) throws MkvException {
		try {
			return type.getFieldType(idx);
		} catch (ArrayIndexOutOfBoundsException e) {
			// An out-of-range index is turned into a checked MkvException.
			throw new MkvException("Out of Bounds");
		}
	}

	@Override
	public int getInt(int idx) throws MkvException {
		if (!isSet(idx))
			throw new MkvException("Field not set at index [" + idx + "]");
		// Accepts any type that isCompatible allows with INT, not only INT itself.
		if (!type.getFieldType(idx).isCompatible(MkvFieldType.INT))
			throw new MkvException("Wrong index");
		return ints[type.getFieldTypeIndex(idx)];
	}

	@Override
	public double getDouble(int idx) throws MkvException {
		if (!isSet(idx))
			throw new MkvException("Field not set at index [" + idx + "]");
		// Only REAL is accepted; an int field is not widened.
		if (type.getFieldType(idx) != MkvFieldType.REAL)
			throw new MkvException("Wrong index");
		return doubles[type.getFieldTypeIndex(idx)];
	}

	@Override
	public CharSequence getCharSequence(int idx) throws MkvException {
		if (!isSet(idx))
			throw new MkvException("Field not set at index [" + idx + "]");
		if (type.getFieldType(idx) != MkvFieldType.STR)
			throw new MkvException("Wrong index");
		return strings[type.getFieldTypeIndex(idx)];
	}

	@Override
	public String getString(int idx) throws MkvException {
		// Checks the type first, then treats a null slot as unset. This works because unsetField
		// and clear null the string slots.
		if (type.getFieldType(idx) != MkvFieldType.STR)
			throw new MkvException("Wrong index");
		String res = strings[type.getFieldTypeIndex(idx)];
		if (res == null)
			throw new MkvException("Field not set at index [" + idx + "]");
		return res;
	}

	@Override
	public Object getObject(int idx) throws MkvException {
		if (!isSet(idx))
			throw new MkvException("Field not set at index [" + idx + "]");
		// Numbers come back boxed. An unknown field type returns null rather than throwing.
		switch (type.getFieldType(idx).intValue()) {
			case MkvFieldType.STR_code:
				return strings[type.getFieldTypeIndex(idx)];
			case MkvFieldType.REAL_code:
				return new Double(doubles[type.getFieldTypeIndex(idx)]);
			case MkvFieldType.INT_code:
			case MkvFieldType.DATE_code:
			case MkvFieldType.TIME_code:
				return new Integer(ints[type.getFieldTypeIndex(idx)]);
			default:
				return null;
		}
	}

	@Keep
	public MkvType getMkvType() {
		return type;
	}
}
