package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.Bits;
import com.selvolix.utils.MkvFunctionTypes;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Represents a data type (or a class).
 * <code>MkvType</code> is a real-time data structure to store a
 * data type. One can obtain the field structure of the type and
 * information about the field's properties, like the name of a field
 * or its type.
 * <p>
 * To create a type, the name must be specified together with the list of
 * fields. Also the type of each field must be built and supplied to the
 * type constructor.
 * </p>
 *
 * @see MkvObjectType
 */

@Keep
@KeepPublicClassMemberNames
public class MkvType extends MkvObject {

  /**
   * Creates a new <code>MkvType</code> with the given parameters.
   * @param name the type name.
   * @param fields an array with the names of fields. Each name supplied
   * must be unique otherwise an exception is thrown.
   * @param types an array with the types of fields. Both the arrays must
   * have the same number of elements otherwise an exception is thrown.
   * @throws MkvException when one or more parameters
   * are wrong.
   */

  public MkvType (String name, String[] fields, MkvFieldType[] types) throws MkvException {
    this (Mkv.getInstance_int(), name, fields, types);
  }

  /**
   * Creates a new <code>MkvType</code> with the given parameters.
   * @param name the type name.
   * @param fields an array with the names of fields. Each name supplied
   * must be unique otherwise an exception is thrown.
   * @param types an array with the types of fields. Both the arrays must
   * have the same number of elements otherwise an exception is thrown.
   * @throws MkvException when one or more parameters
   * are wrong.
   */
  MkvType (Mkv mkv, String name, String[] fields, MkvFieldType[] types) throws MkvException {
    this (mkv, name, mkv.getProperties().component_name, mkv.getProperties().component_name, fields, types,MkvObject.getTimeStamp());
  }

  final class TypeField {
    String name;

    MkvFieldType type;

    TypeField(String name, MkvFieldType type) {
      this.name = name;
      this.type = type;
    }
  }

  /**
   * intn, doublen and stringn count the fields per storage kind. TypeIndex[i] is field i's
   * position among fields of its own kind. For example, codes {0,1,0,2} give TypeIndex {0,0,1,0},
   * with stringn 2, doublen 1 and intn 1.
   */
  private int intn;

  private int doublen;

  private int stringn;

  private int[] TypeIndex;

  private TypeField[] Fields;

  private HashMap fieldIndex;

  private boolean IsUnpublished = false;

  private int checksum = 0;

  private boolean destroyed = false;

  /**
   * Null arrays or arrays of different lengths throw MkvException. A null name or type throws
   * NullPointerException. A repeated name throws MkvException, but only after all fields have been
   * read.
   */
  MkvType(Mkv mkv, String name, String from, String orig, String[] fields, MkvFieldType[] types, int ts) throws MkvException {
    super(mkv, name, from, orig, MkvObjectType.TYPE, ts);
    if (  fields == null
        || types == null
        || fields.length != types.length
        ) {
      throw new MkvException("Bad parameters");
    }

    Fields = new TypeField[fields.length];

    intn = 0;
    doublen = 0;
    stringn = 0;

    TypeIndex = new int[fields.length];
    fieldIndex = new HashMap(fields.length);

    for (int i = 0; i < fields.length; i++) {
      String field_name = fields[i];
      MkvFieldType field_type = types[i];

      if (field_name == null || field_type == null) {
        throw new NullPointerException();
      }

      Fields[i] = new TypeField(field_name, field_type);
      fieldIndex.put(field_name, new Integer(i));

      // each field gets a slot in the store matching its value kind
      switch (types[i].intValue()) {
        case MkvFieldType.STR_code:
        case MkvFieldType.M_STR_code:
        case MkvFieldType.M_REAL_code:
        case MkvFieldType.M_INT_code:
        case MkvFieldType.M_DATE_code:
        case MkvFieldType.M_TIME_code:
          TypeIndex[i] = stringn;
          stringn++;
          break;
        case MkvFieldType.REAL_code:
          TypeIndex[i] = doublen;
          doublen++;
          break;
        case MkvFieldType.INT_code:
        case MkvFieldType.DATE_code:
        case MkvFieldType.TIME_code:
          TypeIndex[i] = intn;
          intn++;
          break;
        // Codes not listed above also take an int slot.
        default:
          TypeIndex[i] = intn;
          intn++;
          break;
      }
    }

    // put overwrites the index of a repeated name, so fewer distinct indexes remain. Names {a,b,a}
    // leave {2,1}, and 2 != 3.
    if (new HashSet(fieldIndex.values()).size() != fields.length) {
      throw new MkvException("Duplicated FieldName");
    }

    // The descriptor is "SS0" followed by the type string, name and "," of each field in order.
    // Reordering the fields therefore changes the checksum.
    StringBuffer descr = new StringBuffer("SS0");
    for (int i = 0; i < size(); i++) {
      descr.append(MkvFunctionTypes.ftype2Str(getFieldType(i).intValue()));
      descr.append(getFieldName(i));
      descr.append(",");
    }
    checksum = checksum(descr.toString());
  }

  /**
   * Returns the number of fields for this type.
   * @return the number of fields.
   */
  public int size() {
    return Fields.length;
  }

  /**
   * Returns the name of the i-th field.
   * @return the field name.
   */
  public String getFieldName(int i) {
    return Fields[i].name;
  }

  /**
   * Returns the type of the i-th field.
   * @return the field type, expressed as an object representing
   * the type.
   */
  public MkvFieldType getFieldType(int i) {
    return Fields[i].type;
  }

  /**
   * Returns the type of the field having the given name inside
   * this type.
   * @return The type of the requested field or <code>null</code> if no
   * field with the given name was found inside this type. The type
   * is expressed as an object representing the type.
   */
  public MkvFieldType getFieldType (String field) {
    Integer ind = (Integer) fieldIndex.get(field);
    if (ind != null) {
      return Fields[ind.intValue()].type;
    } else {
      return null;
    }
  }

  /**
   * Returns the index of the field in the type with the given name,
   * or -1 if there is none.
   */
  public int getFieldIndex(String field) {
    Integer ind = (Integer) fieldIndex.get(field);
    if (ind != null) {
      return ind.intValue();
    } else {
      return -1;
    }
  }

  /**
   * Returns an array of the indexes of the field having the given names.
   * @exception NullPointerException if <code>fields</code> is <code>null</code>
   * @exception MkvFieldNotFoundException when one of the fields is not found inside the type
   */
  public int[] getFieldIndexes(String[] fields) throws MkvFieldNotFoundException {
    if (fields == null) {
      throw new NullPointerException();
    }

    int[] res = new int[fields.length];
    for (int i = 0; i < fields.length; i++) {
      int idx = getFieldIndex(fields[i]);
      if (idx < 0) {
        SIntArrayPool.push(res);
        throw new MkvFieldNotFoundException(fields[i]);
      }
      res[i] = idx;
    }
    return res;
  }

  /**
   * The array comes from SIntArrayPool and belongs to the caller. It goes back to the pool if a
   * name is not found.
   */
  int[] getPooledFieldIndexes(String[] fields) throws MkvFieldNotFoundException {
    if (fields == null) {
      throw new NullPointerException();
    }

    int[] res = SIntArrayPool.pop(fields.length);
    for (int i = 0; i < fields.length; i++) {
      int idx = getFieldIndex(fields[i]);
      if (idx < 0) {
        SIntArrayPool.push(res);
        throw new MkvFieldNotFoundException(fields[i]);
      }
      res[i] = idx;
    }
    return res;
  }

  /**
   * Unknown names are skipped and order is kept. The first pass sizes the pooled array exactly, so
   * no name matching gives a zero-length array.
   */
  int[] getValidFieldIndexes(String[] fields) {
    if (fields == null) {
      throw new NullPointerException();
    }

    int counter = 0;
    for (int i = 0; i < fields.length; i++) {
      if (getFieldIndex(fields[i]) >= 0) {
        counter += 1;
      }
    }
    int[] res = SIntArrayPool.pop(counter);
    for (int i = 0, j = 0; i < fields.length && j < counter; i++) {
      int idx = getFieldIndex(fields[i]);
      if (idx >= 0) {
        res[j++] = idx;
      }
    }
    return res;
  }

  /**
   * Returns the name of the fields having the given indexes.
   * @exception IndexOutOfBoundsException if one of the requested field indexes does not correspond to a field.
   * @exception NullPointerException if <code>fields</code> is <code>null</code>
   */
  public String[] getFieldNames(int[] fields) throws IndexOutOfBoundsException {
    if (fields == null) {
      throw new NullPointerException();
    }

    String[] res = new String[fields.length];
    // An index outside the fields throws ArrayIndexOutOfBoundsException from the Fields lookup.
    for (int i = fields.length - 1; i >= 0; i--) {
      res[i] = getFieldName(fields[i]);
    }
    return res;
  }

  final MkvSupplyCache createCache() {
    return new MkvSupply_Impl(this,mkv);
  }

  final boolean isUnpublished() {
    return IsUnpublished;
  }

  /**
   * One int word per 32 fields, rounded up: 32 fields give 1, 33 give 2, and 0 give 0.
   */
  public final int masksize() {
    int sz = size();
    return (sz >> 5) + (sz % 32 == 0 ? 0 : 1);
  }

  public final int getFieldTypeIndex(int i) {
    return TypeIndex[i];
  }

  /**
   * Number of slots of the storage kind of code t. Codes not listed give 0.
   */
  public final int getTypeNum(int t) {
    switch (t) {
      case MkvFieldType.STR_code:
      case MkvFieldType.M_STR_code:
      case MkvFieldType.M_REAL_code:
      case MkvFieldType.M_INT_code:
      case MkvFieldType.M_DATE_code:
      case MkvFieldType.M_TIME_code:
        return stringn;
      case MkvFieldType.REAL_code:
        return doublen;
      case MkvFieldType.INT_code:
      case MkvFieldType.DATE_code:
      case MkvFieldType.TIME_code:
        return intn;
    }

    return 0;
  }

  /**
   * Zeroed pooled mask with bit i set for field index i. A null array throws NullPointerException.
   */
  final int[] getFieldMask(String[] fields) throws MkvFieldNotFoundException {
    int sz = size();
    int[] fMask = SIntArrayPool.popz((sz >> 5) + (sz % 32 == 0 ? 0 : 1));
    for (int i = fields.length - 1; i >= 0; i--) {
      int index = getFieldIndex(fields[i]);
      if (index < 0) {
        throw new MkvFieldNotFoundException(fields[i]);
      }
      Bits.setbit(fMask, index);
    }
    return fMask;
  }

  /**
   * Returns a fresh, unpooled mask, or null when no name matches, instead of an empty mask.
   */
  final int[] getValidFieldMask(String[] fields) {
    int[] fMask = new int[masksize()];
    boolean found = false;
    for (int i = fields.length - 1; i >= 0; i--) {
      int index = getFieldIndex(fields[i]);
      if (index >= 0) {
        Bits.setbit(fMask, index);
        found = true;
      }
    }
    return found ? fMask : null;
  }

  /**
   * Any index outside 0..size()-1 throws before the mask is returned.
   */
  final int[] getFieldMask(int[] fields) throws IndexOutOfBoundsException {
    int sz = size();
    int[] fMask = SIntArrayPool.popz(masksize());
    for (int i = fields.length - 1; i >= 0; i--) {
      int index = fields[i];
      if (index < 0 || index >= sz) {
        throw new IndexOutOfBoundsException();
      }
      Bits.setbit(fMask, index);
    }
    return fMask;
  }

  final int[] getAllFieldMask() {
    int sz = size();
    int[] fMask = SIntArrayPool.popz(masksize());
    for (int i = sz - 1; i >= 0; i--) {
      Bits.setbit(fMask, i);
    }
    return fMask;
  }

  private static int checksum(String s) {
    int hashval = 0;
    for (int i = 0; i < s.length(); i++) {
      // Only the low 8 bits of each char count. Reducing modulo 1031117 at each step keeps 64 *
      // hashval + 255 within int range. For example, "AB" gives 64 * 65 + 66 = 4226.
      hashval = 64 * hashval + (s.charAt(i) & 0xff);
      hashval %= 1031117;
    }
    return hashval;
  }

  final void setChecksum(int c) {
    checksum = c;
  }

  final int getChecksum() {
    return checksum;
  }

  boolean isDestroyed() {
    return destroyed;
  }

  void setDestroyed(boolean destroyed) {
    this.destroyed = destroyed;
  }

}
