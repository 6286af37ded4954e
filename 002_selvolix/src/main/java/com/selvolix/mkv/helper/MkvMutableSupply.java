package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.utils.Bits;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Mutable supply
 *
 */
@Keep
public class MkvMutableSupply implements MkvSupply {

    /**
     * MkvType
     */
    private final MkvType Type;

    /**
     * Private caches.
     */
    private static final int[] EMPTY_INT = new int[0];
    /**
     * Shared zero-length arrays used when the type has no fields of a kind. No element can ever be
     * written to them, so every instance may share them.
     */
    private static final double[] EMPTY_REAL = new double[0];
    private static final String[] EMPTY_STR = new String[0];

    /**
     * Cache of integer values.
     */
    private final int[] intCache;

    /**
     * Cache of double values.
     */
    private final double[] doubleCache;

    /**
     * Cache of string values.
     */
    private final String[] stringCache;

    /**
     * Mask of valid fields
     */
    private final int[] valid_fields;

    /**
     * Constructs an empty MkvMutableSupply of the given type.
     *
     * @param type MkvType.
     * @throws NullPointerException if the <code>Type</code> is null.
     */
    @Keep
    public MkvMutableSupply(MkvType type) {
        super();

        // Checked before anything is assigned, because every cache below is sized from the type.
        if (type == null) throw new NullPointerException();

        this.Type = type;

        // Cache sizes come from the type's count for each code: 2 for intCache, 1 for doubleCache
        // and 0 for stringCache. getFieldTypeIndex later picks the slot inside the cache. A count
        // of zero or less yields the shared empty array.
        int n = Type.getTypeNum(2);
        this.intCache = (n > 0) ? new int[n] : EMPTY_INT;
        n = Type.getTypeNum(1);
        this.doubleCache = (n > 0) ? new double[n] : EMPTY_REAL;
        n = Type.getTypeNum(0);
        this.stringCache = (n > 0) ? new String[n] : EMPTY_STR;
        // valid_fields is a bit mask with one bit per field position. A field is readable only
        // while its bit is set.
        n = Type.masksize();
        this.valid_fields = (n > 0) ? new int[n] : EMPTY_INT;

    }

    /**
     * Copy constructor.
     *
     * @param s MkvMutableSupply.
     */
    @Keep
    public MkvMutableSupply(MkvMutableSupply s) {
        super();

            // The type is shared, not copied. Only the value arrays are cloned, so later writes to
            // either supply do not reach the other. Strings are immutable, so a shallow clone of
            // stringCache is enough.
            this.Type = s.Type;

        // Comparing identity with the shared empty array skips cloning zero-length caches and
        // keeps the empty array shared.
        this.intCache = (s.intCache != EMPTY_INT) ? (int[])s.intCache.clone() : EMPTY_INT;
        this.doubleCache = (s.doubleCache != EMPTY_REAL) ? (double[])s.doubleCache.clone() : EMPTY_REAL;
        this.stringCache = (s.stringCache != EMPTY_STR) ? (String[])s.stringCache.clone() : EMPTY_STR;
        this.valid_fields = (s.valid_fields != EMPTY_INT) ? (int[])s.valid_fields.clone() : EMPTY_INT;

    }

    /**
     * Constructs an empty MkvMutableSupply of the given MkvRecord type.
     *
     * @param rec MkvRecord.
     * @throws NullPointerException if the <code>MkvRecord</code> is null.
     */
    @Keep
    public MkvMutableSupply(MkvRecord rec) {
        // rec must not be null. A record whose type is null fails the check in the main
        // constructor.
        this(rec.getMkvType());
    }

    /**
     * Sets the String value for the given field.
     *
     * @param pos Position of the field.
     * @param value Value.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     * @throws NumberFormatException if conversions are needed and value is not a valid number
     */
    @Keep
    public void setField(int pos, String value)
            throws ArrayIndexOutOfBoundsException,NumberFormatException {

        // A null string clears the field instead of storing null, so a set string field never
        // holds null.
        if (value == null) {
            unsetField(pos);
            return;
        }

        // Each case stores the converted value in the cache for the field's type code and then
        // sets the valid bit. Codes 3 and 4 are stored as ints like code 2. Parsing runs first, so
        // a NumberFormatException leaves both the slot and the bit unchanged.
        switch (Type.getFieldType(pos).intValue()) {

            case 2:
                this.intCache[Type.getFieldTypeIndex(pos)] = Integer.parseInt(value);
                Bits.setbit(valid_fields, pos);
                break;
            case 1:
                this.doubleCache[Type.getFieldTypeIndex(pos)] = Double.parseDouble(value);
                Bits.setbit(valid_fields, pos);
                break;
            case 0:
                this.stringCache[Type.getFieldTypeIndex(pos)] = value;
                Bits.setbit(valid_fields, pos);
                break;
            case 3:
                this.intCache[Type.getFieldTypeIndex(pos)] = Integer.parseInt(value);
                Bits.setbit(valid_fields, pos);
                break;
            case 4:
                this.intCache[Type.getFieldTypeIndex(pos)] = Integer.parseInt(value);
                Bits.setbit(valid_fields, pos);
                break;
            // Unknown type codes are ignored. Nothing is stored and the field keeps its previous
            // state.
            default:
                break;
        }

    }

    /**
     * Sets the int value for the given field.
     *
     * @param pos Position of the field.
     * @param value Value.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void setField(int pos, int value)
            throws ArrayIndexOutOfBoundsException {

        // Same routing as the String overload. An int written to a string field is stored as
        // decimal text, e.g. 42 becomes "42".
        switch (Type.getFieldType(pos).intValue()) {

            case 2:
                this.intCache[Type.getFieldTypeIndex(pos)] = value;
                Bits.setbit(valid_fields, pos);
                break;
            case 1:
                this.doubleCache[Type.getFieldTypeIndex(pos)] = value;
                Bits.setbit(valid_fields, pos);
                break;
            case 0:
                this.stringCache[Type.getFieldTypeIndex(pos)] = Integer.toString(value);
                Bits.setbit(valid_fields, pos);
                break;
            case 3:
                this.intCache[Type.getFieldTypeIndex(pos)] = value;
                Bits.setbit(valid_fields, pos);
                break;
            case 4:
                this.intCache[Type.getFieldTypeIndex(pos)] = value;
                Bits.setbit(valid_fields, pos);
                break;
            default:
                break;
        }

    }

    /**
     * Sets the double value for the given field.
     *
     * @param pos Position of the field.
     * @param value Value.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void setField(int pos, double value)
            throws ArrayIndexOutOfBoundsException {

        // For int-backed fields the double is cast, truncating toward zero. For example, 2.9
        // becomes 2, -2.9 becomes -2 and NaN becomes 0, while out-of-range values clamp to
        // Integer.MIN_VALUE or Integer.MAX_VALUE.
        switch (Type.getFieldType(pos).intValue()) {

            case 2:
                this.intCache[Type.getFieldTypeIndex(pos)] = (int) value;
                Bits.setbit(valid_fields, pos);
                break;
            case 1:
                this.doubleCache[Type.getFieldTypeIndex(pos)] = value;
                Bits.setbit(valid_fields, pos);
                break;
            case 0:
                this.stringCache[Type.getFieldTypeIndex(pos)] = Double.toString(value);
                Bits.setbit(valid_fields, pos);
                break;
            case 3:
                this.intCache[Type.getFieldTypeIndex(pos)] = (int) value;
                Bits.setbit(valid_fields, pos);
                break;
            case 4:
                this.intCache[Type.getFieldTypeIndex(pos)] = (int) value;
                Bits.setbit(valid_fields, pos);
                break;
            default:
                break;
        }

    }

    /**
     * Sets the Object value for the given field.
     *
     * @param pos Position of the field.
     * @param value Value.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void setField(int pos, Object value)
            throws ArrayIndexOutOfBoundsException {

        if (value == null) {
            unsetField(pos);
            return;
        } else if (value instanceof String) {
            setField(pos, (String)value);
            return;
        }

        // A non-Number value written to a numeric field throws ClassCastException before the bit
        // is set. String fields store value.toString().
        switch (Type.getFieldType(pos).intValue()) {

            case 2:
                this.intCache[Type.getFieldTypeIndex(pos)] = ((Number) value).intValue();
                Bits.setbit(valid_fields, pos);
                break;
            case 1:
                this.doubleCache[Type.getFieldTypeIndex(pos)] = ((Number) value).doubleValue();
                Bits.setbit(valid_fields, pos);
                break;
            case 0:
                this.stringCache[Type.getFieldTypeIndex(pos)] = value.toString();
                Bits.setbit(valid_fields, pos);
                break;
            case 3:
                this.intCache[Type.getFieldTypeIndex(pos)] = ((Number) value).intValue();
                Bits.setbit(valid_fields, pos);
                break;
            case 4:
                this.intCache[Type.getFieldTypeIndex(pos)] = ((Number) value).intValue();
                Bits.setbit(valid_fields, pos);
                break;
            default:
                break;
        }

    }

    /**
     * Sets the String value for the given field.
     *
     * @param field Name of the field.
     * @param value Value.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void setField(String field, String value)
            throws ArrayIndexOutOfBoundsException {

        int pos = Type.getFieldIndex(field);
        setField(pos, value);

    }

    /**
     * Sets the int value for the given field.
     *
     * @param field Name of the field.
     * @param value Value.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void setField(String field, int value)
            throws ArrayIndexOutOfBoundsException {

        int pos = Type.getFieldIndex(field);
        setField(pos, value);

    }

    /**
     * Sets the double value for the given field.
     *
     * @param field Name of the field.
     * @param value Value.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void setField(String field, double value)
            throws ArrayIndexOutOfBoundsException {

        int pos = Type.getFieldIndex(field);
        setField(pos, value);

    }

    /**
     * Sets the Object value for the given field.
     *
     * @param field Name of the field.
     * @param value Value.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void setField(String field, Object value)
            throws ArrayIndexOutOfBoundsException {

        int pos = Type.getFieldIndex(field);
        setField(pos, value);

    }

    /**
     * Sets the value of a field from the given MkvSupply field.
     *
     * @param toIdx Position of the destination field.
     * @param sup MkvSupply.
     * @param fromIdx Position of the source field.
     * @throws MkvException if the <code>fromIdx</code> is not set.
     * @throws ArrayIndexOutOfBoundsException if <code>toIdx</code> is not a valid position.
     * @throws NumberFormatException if <code>fromIdx</code> field type is a string and the
     * destination is an int and the string cannot be parsed
     */
   public void setFieldFromSupply(int toIdx, MkvSupply sup, int fromIdx)
     throws MkvException,ArrayIndexOutOfBoundsException,NumberFormatException {

      // Reads the source with the getter matching its own type. The destination's setter then
      // converts the value to the destination field's type.
      switch (sup.getType(fromIdx).intValue()) {
        case 2:
            setField(toIdx, sup.getInt(fromIdx));
            break;
        case 1:
            setField(toIdx, sup.getDouble(fromIdx));
            break;
        case 0:
            setField(toIdx, sup.getString(fromIdx));
            break;
        case 3:
            setField(toIdx, sup.getInt(fromIdx));
            break;
        case 4:
            setField(toIdx, sup.getInt(fromIdx));
            break;
        default:
            break;
      }

   }

    /**
     * Sets the field value from a JDBC resultset.
     *
     * @param toIdx    Index of the destination field.
     * @param rs    ResultSet.
     * @param rsIdx Index of the source field.
     * @throws SQLException if the <code>rsIdx</code> has not been set
     * @throws ArrayIndexOutOfBoundsException if <code>toIdx</code> is not a valid position.
     */
    public void setField(int toIdx, ResultSet rs, int rsIdx)
            throws SQLException,ArrayIndexOutOfBoundsException {

        // NUMERIC and DECIMAL columns are read as INTEGER when they have no fractional digits and
        // a known precision of at most 12, otherwise as DOUBLE. For example, NUMERIC(10,0) becomes
        // an int (a value beyond the int range a double), while NUMERIC(10,2) or a column reporting
        // precision 0 becomes a double.
        int ColType = rs.getMetaData().getColumnType(rsIdx);
        switch(ColType) {
          case java.sql.Types.NUMERIC:
          case java.sql.Types.DECIMAL:
            if ((rs.getMetaData().getScale(rsIdx) <= 0) &&
                 (rs.getMetaData().getPrecision(rsIdx) != 0) &&
                 (rs.getMetaData().getPrecision(rsIdx) <= 12))
              ColType = java.sql.Types.INTEGER;
            else
              ColType = java.sql.Types.DOUBLE;
            break;
        }

        //
        // Convert DATE explicitly
        //
        switch (ColType) {

            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            {
               // SQL NULL becomes 0 rather than unsetting the field, so it cannot be told apart
               // from a real zero.
               long lresult = rs.getLong(rsIdx);
               if (lresult != (int) lresult) {
                  setField(toIdx, (double) lresult);
                  break;
               }
               int result = (int) lresult;
               if (rs.wasNull()) result = 0;

               setField(toIdx, result);
               break;
            }

            // BIGINT values are read through getDouble and reach the field as doubles.
            case java.sql.Types.BIGINT:
            case java.sql.Types.DOUBLE:
            {
               double result = rs.getDouble(rsIdx);
               // SQL NULL becomes NaN.
               if (rs.wasNull()) result = Double.NaN;

               setField(toIdx, result);
               break;
            }

            case java.sql.Types.FLOAT:
            {
               double result = rs.getFloat(rsIdx);
               if (rs.wasNull()) result = Double.NaN;

               setField(toIdx, result);
               break;
            }

            case java.sql.Types.DATE:
            case java.sql.Types.TIMESTAMP:
            {
               // Only the date part is read, even for TIMESTAMP. SQL NULL becomes 0, and
               // getMkvDate is called only for non-null values.
               Date result = rs.getDate(rsIdx);
               int mkvDate = 0;               
               if (rs.wasNull()) {
                  mkvDate = 0;
               }
               else {
                  mkvDate = MkvSupplyUtils.getMkvDate(result);
               }
               setField(toIdx, mkvDate);
               break;
            }

            case java.sql.Types.BOOLEAN:
            {
               // getBoolean returns false for SQL NULL, so NULL and false both become 0, and true
               // becomes 1.
               int bInt = (rs.getBoolean(rsIdx))? 1 : 0;
               setField(toIdx, bInt);
               break;
            }

            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.BLOB:
            case java.sql.Types.CLOB:
            //
            // Unexpected but should work
            //
            case java.sql.Types.OTHER:
            default:
            {
               // All other column types, including OTHER, are read as strings. A NULL is replaced
               // by the literal "_NULL_" so the field stays set, because passing null would unset
               // it.
               String result = rs.getString(rsIdx);
               if (result == null) result = "_NULL_";

               setField(toIdx, result);
               break;
            }

        }

    }

    /**
     * Disable a field.
     *
     * @param pos Position of the field.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void unsetField(int pos)
            throws ArrayIndexOutOfBoundsException {

        // The bit is cleared first. String slots (code 0 and the other listed codes) are also
        // nulled, because getString tests the slot for null rather than the bit. Numeric slots
        // keep their old value but cannot be read once the bit is clear.
        Bits.unsetbit(valid_fields, pos);
        switch (Type.getFieldType(pos).intValue()) {
            case 2:
                break;
            case 1:
                break;
            case 0:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
                this.stringCache[Type.getFieldTypeIndex(pos)] = null;
                break;
            default:
                break;
        }

    }

    /**
     * Disable a field.
     *
     * @param field Name of the field.
     * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is not a valid position.
     */
    @Keep
    public void unsetField(String field)
            throws ArrayIndexOutOfBoundsException {

        int pos = Type.getFieldIndex(field);
        unsetField(pos);
    }


    /**
     * Clear the values of the MkvMutableSupply.
     *
     */
    @Keep
    public void clear() {

        // Int and double slots keep stale values, which the checked getters cannot return while
        // the bits are clear.
        Arrays.fill(stringCache, null);
        Bits.clear(valid_fields,0);

    }

    /**
     * Creates a snapshot copy of the MkvMutableSupply.
     *
     * @return the copy
     */
    @Keep
    public MkvSupply getSupply() {

        // Returns an independent copy, so the snapshot does not change when this supply is
        // modified later.
        return new MkvMutableSupply(this);

    }

    /**
     * {@inheritDoc}
     */
    public int firstIndex() {
        // Index iteration follows the valid bits, so unset fields are skipped.
        return Bits.lowestBitSet(valid_fields);
    }

    /**
     * {@inheritDoc}
     */
    public int lastIndex() {
        return Bits.highestBitSet(valid_fields);
    }

    /**
     * {@inheritDoc}
     */
    public int nextIndex(int idx) {
      // Walking past the last position ends the iteration with -1 instead of an exception.
      try {
        return Bits.nextset(valid_fields, idx);
      } catch (ArrayIndexOutOfBoundsException e) {
      };
      return -1;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSet(int idx) {
        try {
           return Bits.isbitset(valid_fields,idx);
        } catch (ArrayIndexOutOfBoundsException e) {
           // Positions outside the mask count as not set.
           return false;
        } 
    }

    /**
     * {@inheritDoc}
     */
    public MkvFieldType getType(int idx)
            throws MkvException {

            try {
              return Type.getFieldType(idx);
            } catch (ArrayIndexOutOfBoundsException e) {
              // Out-of-range positions are reported as MkvException, as the interface declares.
              throw new MkvException("Out of Bounds");
            } 
    }

    /**
     * {@inheritDoc}
     */
    public int getInt(int idx)
            throws MkvException {

        if (!isSet(idx)) throw new MkvException("Field not set");
        
        // The int getter accepts any type compatible with INT, while getDouble and getCharSequence
        // require an exact type match.
        if (!Type.getFieldType(idx).isCompatible(MkvFieldType.INT)) {
            throw new MkvException("Wrong index");
        }

        return intCache[Type.getFieldTypeIndex(idx)];
    }

    /**
     * {@inheritDoc}
     */
    public double getDouble(int idx)
            throws MkvException {

        if (!isSet(idx)) throw new MkvException("Field not set");

        if (Type.getFieldType(idx) != MkvFieldType.REAL) {
            throw new MkvException("Wrong index");
        }

        return doubleCache[Type.getFieldTypeIndex(idx)];
    }

    /**
     * {@inheritDoc}
     */
    public CharSequence getCharSequence(int idx)
            throws MkvException {

        if (!isSet(idx)) throw new MkvException("Field not set");

        if (Type.getFieldType(idx) != MkvFieldType.STR) {
            throw new MkvException("Wrong index");
        }

        return stringCache[Type.getFieldTypeIndex(idx)];
    }

    /**
     * {@inheritDoc}
     */
    public String getString(int idx)
            throws MkvException {

        // There is no bit check here. A null slot counts as unset, which holds because unsetField
        // and clear null the slot whenever they clear a string field's bit.
        if (Type.getFieldType(idx) != MkvFieldType.STR) {
            throw new MkvException("Wrong index");
        }

        String res = stringCache[Type.getFieldTypeIndex(idx)];
        if (res != null) {
          return res;
        }

        throw new MkvException("Field not set");
    }

    /**
     * {@inheritDoc}
     */
    public Object getObject(int idx)
            throws MkvException {

        if (!isSet(idx)) throw new MkvException("Field not set");

        // Codes 2, 3 and 4 are all boxed as Integer. Unknown codes return null even when the field
        // is set.
        switch (Type.getFieldType(idx).intValue()) {
            case 2:
                return new Integer(intCache[Type.getFieldTypeIndex(idx)]);
            case 1:
                return new Double(doubleCache[Type.getFieldTypeIndex(idx)]);
            case 0:
                return stringCache[Type.getFieldTypeIndex(idx)];
            case 3:
                return new Integer(intCache[Type.getFieldTypeIndex(idx)]);
            case 4:
                return new Integer(intCache[Type.getFieldTypeIndex(idx)]);
            default:
                return null;
        }

    }

    /**
     * Return the enclosing MkvType.
     *
     * @return MkvType
     */
    @Keep
    public MkvType getMkvType(){
        return Type;
    }

}
