/*
 * Holds one record's field values for an MkvType in three typed arrays, with setMask recording
 * which field indices currently hold a value. A field's slot in its array comes from
 * type.getFieldTypeIndex. Values arrive from a binary stream (writeDelta), from parallel field and
 * value arrays (readValues) or from another supply (copyFromMasked). Each of these compares
 * incoming values with stored ones, and their counts and masks report the fields that changed.
 * readFrom writes set fields back out within a byte limit. Value arrays are created on first use
 * of a kind and dropped by addFields once no field of that kind is still set.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.MkvUnicodeBuffer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

final class MkvRecordImpl implements SupplyCache {

  /**
   * Cleared to null by clearAll, after which any method that reads it fails.
   */
  private MkvType type;

  /**
   * Shared by field types 2, 3 and 4, so date and time fields are stored as ints next to plain
   * ints.
   */
  private int[] intValues;

  private double[] realValues;

  /**
   * Holds type 0 strings and also the raw buffers of entity fields, types 128 to 132.
   */
  private MkvUnicodeBuffer[] stringValues;

  /**
   * One bit per field index of the type. Stays null until a write path or readValues allocates it.
   */
  private int[] setMask;

  /**
   * Passed to every buffer this record creates, and the source of the entity manager used in
   * writeDelta.
   */
  private final Mkv mkv;

  /**
   * In this method and the next two, a null setMask or a null mask gives false without calling
   * BitMaskUtil.
   */
  @Override
  public boolean hasAnyOf(int[] mask) {
    return setMask == null || mask == null ? false : BitMaskUtil
        .andAssignChanged(setMask, mask);
  }

  @Override
  public boolean containsAll(int[] mask) {
    return setMask == null || mask == null ? false : BitMaskUtil.containsAll(
        setMask, mask);
  }

  @Override
  public boolean intersects(int[] mask) {
    return setMask == null || mask == null ? false : BitMaskUtil.intersects(
        setMask, mask);
  }

  /**
   * @return the number of fields of the underlying type
   */
  @Override
  public int getMaskSize() {
    return type.size();
  }

  /**
   * @return number of values currently set in this instance
   */
  @Override
  public int getValueCount() {
    return setMask != null ? BitMaskUtil.cardinality(setMask) : 0;
  }

  /**
   * Creates no arrays or mask here, so a new record reports no values until something writes into
   * it.
   */
  MkvRecordImpl(MkvType type, Mkv mkv) {
    this.type = type;
    this.mkv = mkv;
  }

  /**
   * This is costly, as it clones arrays and all string buffers.
   */
  @Override
  public Object clone() {
    // The clone shares type and mkv with this record. Each non-null string buffer is copied into a
    // new MkvUnicodeBuffer, so later edits to one record's strings do not reach the other.
    final MkvRecordImpl res = new MkvRecordImpl(this.type, mkv);
    if (setMask != null)
      res.setMask = setMask.clone();
    res.type = type;

    if (intValues != null)
      res.intValues = intValues.clone();
    if (realValues != null)
      res.realValues = realValues.clone();
    if (stringValues != null) {
      res.stringValues = new MkvUnicodeBuffer[stringValues.length];
      for (int i = stringValues.length - 1; i >= 0; i--) {
        MkvUnicodeBuffer src = stringValues[i];
        if (src != null) {
          res.stringValues[i] = new MkvUnicodeBuffer(src);
        }
      }
    }
    return res;
  }

  /**
   * The kind codes are 0 for strings, 1 for reals and 2 for ints. If the type has no field of a
   * kind, num is 0 and the array stays null. An existing array is never replaced, so stored values
   * survive repeat calls.
   */
  private final void allocateArray(int kind) {
    final int num = type.getTypeNum(kind);
    if (num == 0)
      return;
    switch (kind) {
    case 0:
      if (stringValues == null)
        stringValues = new MkvUnicodeBuffer[num];
      break;

    case 1:
      if (realValues == null)
        realValues = new double[num];
      break;

    case 2:
      if (intValues == null)
        intValues = new int[num];
      break;
    }
  }

  /**
   * Creates the buffer for field idx on demand. size is handed to the buffer constructor and is
   * used only when a new buffer is made.
   */
  private final MkvUnicodeBuffer getOrCreateStringBuffer(int idx, int size) {
    if (stringValues == null)
      allocateArray(0);

    // This and the next lines assume stringValues now exists, which requires the type to have at
    // least one string-kind field.
    MkvUnicodeBuffer sb = stringValues[type.getFieldTypeIndex(idx)];
    if (sb == null) {
      sb = new MkvUnicodeBuffer(size, mkv);
      stringValues[type.getFieldTypeIndex(idx)] = sb;
    }
    return sb;
  }

  /**
   * Releases the value array of the given kind.
   */
  private final void releaseArray(int kind) {
    switch (kind) {
    case 0:
      stringValues = null;
      break;

    case 1:
      realValues = null;
      break;

    case 2:
      intValues = null;
      break;
    }
  }

  @Override
  public void clearAll() {
    this.type = null;
    stringValues = null;
    realValues = null;
    intValues = null;
    setMask = null;
  }

  /**
   * Sized by type.masksize(). Each call replaces the mask, so every field reads as not set
   * afterwards.
   */
  private final void allocateMask() {
    setMask = new int[type.masksize()];
  }

  @Override
  public void addFields(int[] mask) {
    if (setMask == null || mask == null || BitMaskUtil.isEmpty(mask)) {
      return;
    }

    // toAdd is the caller's own array, so the andNotAssign below changes the caller's mask in
    // place.
    int[] toAdd = mask;
    BitMaskUtil.andNotAssign(toAdd, setMask);
    // An empty setMask means nothing is stored, and the whole record is dropped through clearAll.
    if (BitMaskUtil.isEmpty(setMask)) {
      clearAll();
      return;
    }
    //
    // Parses the setmask, frees arrays as necessary
    //
    int ft;

    // Entries are indexed by kind: 0 strings and entities, 1 reals, 2 ints. An entry stays true
    // only if no field of that kind is still set in setMask.
    boolean[] toRemove = new boolean[] { true, true, true };
    // true if the relative array is surely to remove, false
    // otherwise

    for (int i = type.size() - 1; i >= 0; i--) {
      ft = type.getFieldType(i).intValue();

      switch (ft) {
      case 0:
        // Only plain string buffers are released here. Entity buffers in the same array are kept
        // until the whole array goes.
        if (stringValues != null && BitMaskUtil.isSet(toAdd, i)) {
          stringValues[type.getFieldTypeIndex(i)] = null;
        }

        if (BitMaskUtil.isSet(setMask, i)) {
          toRemove[0] = false;
        }
        break;

      case 1:
        if (BitMaskUtil.isSet(setMask, i)) {
          toRemove[1] = false;
        }
        break;

      case 2:
      case 3:
      case 4:
        if (BitMaskUtil.isSet(setMask, i)) {
          toRemove[2] = false;
        }
        break;

      case 128:
      case 129:
      case 130:
      case 131:
      case 132:

        if (BitMaskUtil.isSet(setMask, i)) {
          toRemove[0] = false;
        }
        break;
      }

    }
    // Runs after the full scan, because a kind can only be released once every field has been
    // checked.
    for (int i = 2; i >= 0; i--) {
      if (toRemove[i]) {
        releaseArray(i);
      }
    }
  }

  /**
   * One scratch buffer per thread, with an initial size of 256. writeDelta reads incoming strings
   * and unwanted entities into it, so stored buffers are left untouched. Each record instance has
   * its own ThreadLocal.
   */
  private final ThreadLocal bufferHolder = new ThreadLocal() {
    @Override
    protected synchronized Object initialValue() {
      return new MkvUnicodeBuffer(256, mkv);
    }
  };

  @Override
  public int writeDelta(int[] mask, int[] sub_mask, BinaryReader reader)
      throws IOException {
    if (mask == null || reader == null) {
      return 0;
    }
    if (setMask == null) {
      allocateMask();
    }

    // Entity alignment is measured from this start position, not from the absolute position of the
    // reader.
    int startpos = reader.getPosition();

    int len = type.size();
    int cnt = 0;
    // Fields are read in ascending bit order, which must match the order in which they were
    // written to the stream.
    for (int i = BitMaskUtil.firstSetBit(mask); i < len && i >= 0; i = BitMaskUtil
        .nextSetBit(mask, i)) {
      switch (type.getFieldType(i).intValue()) {
      case 0:
        // The stream length counts the trailing null. A stored length of 6 gives l1 = 5
        // characters, followed by one null byte that is read further down.
        final int l1 = reader.readInt() - 1; // strings are null-terminated
        // A field outside sub_mask is still consumed from the stream so later fields stay aligned,
        // but it is removed from mask. The cnt-- here cancels the cnt++ at the end of the loop, so
        // such a field adds nothing to the count.
        if (sub_mask != null && !BitMaskUtil.isSet(sub_mask, i)) {
          BitMaskUtil.clear(mask, i);
          cnt--;
          reader.skip(l1 + 1);
          break;
        }
        if (BitMaskUtil.isSet(setMask, i)) {
          // read into a per-thread buffer to compare with the stored value
          MkvUnicodeBuffer tmp = (MkvUnicodeBuffer) bufferHolder.get();
          if (l1 > 0) {
            reader.readIntoUnicode(tmp, l1);
          } else {
            tmp.reset();
          }
          // setAndTest updates the stored buffer from tmp. When it returns false the value is
          // treated as unchanged and the field is dropped from mask.
          if (!stringValues[type.getFieldTypeIndex(i)].setAndTest(tmp)) {
            BitMaskUtil.clear(mask, i);
            cnt--;
          }
        } else { // first assignment
          // A first assignment always counts as a change, since nothing here decrements cnt.
          if (l1 > 0) {
            reader.readIntoUnicode(getOrCreateStringBuffer(i, l1), l1);
          } else {
            getOrCreateStringBuffer(i, 0).reset();
          }
        }
        reader.readByte(); // the trailing null character
        break;

      case 1:
        if (sub_mask != null && !BitMaskUtil.isSet(sub_mask, i)) {
          BitMaskUtil.clear(mask, i);
          cnt--;
          reader.skip(8);
          break;
        }
        if (BitMaskUtil.isSet(setMask, i)) { // not first assign
          double r = reader.readDouble();
          // Uses plain == rather than isDifferent, so an incoming NaN never matches a stored NaN
          // and is always reported as changed.
          if (r == realValues[type.getFieldTypeIndex(i)]) {
            BitMaskUtil.clear(mask, i);
            cnt--;
          } else {
            realValues[type.getFieldTypeIndex(i)] = r;
          }
        } else { // first assign
          if (realValues == null) {
            allocateArray(1);
          }
          realValues[type.getFieldTypeIndex(i)] = reader.readDouble();
        }
        break;

      case 2:
      case 3:
      case 4:
        if (sub_mask != null && !BitMaskUtil.isSet(sub_mask, i)) {
          BitMaskUtil.clear(mask, i);
          cnt--;
          reader.skip(4);
          break;
        }
        if (BitMaskUtil.isSet(setMask, i)) { // not first assign
          final int iv = reader.readInt();
          if (iv == intValues[type.getFieldTypeIndex(i)]) {
            BitMaskUtil.clear(mask, i);
            cnt--;
          } else {
            intValues[type.getFieldTypeIndex(i)] = iv;
          }
        } else { // first assign
          if (intValues == null) {
            allocateArray(2);
          }
          intValues[type.getFieldTypeIndex(i)] = reader.readInt();
        }
        break;

      case 128:
      case 129:
      case 130:
      case 131:
      case 132:

        // Entities start on an 8-byte boundary. If 13 bytes have been read since startpos, pm is 5
        // and 3 bytes are skipped to reach 16.
        final int pm = ((reader.getPosition() - startpos) % 8);
        if (pm != 0) {
          reader.skipBytes(8 - pm);
        }

        if (sub_mask != null && !BitMaskUtil.isSet(sub_mask, i)) { // subable
                                                                   // but not
                                                                   // selected
          BitMaskUtil.clear(mask, i);
          cnt--;
          // An unselected entity is still parsed, into the scratch buffer, because its length is
          // only known by reading it.
          mkv.getEntityManager().readEntity(reader, (MkvUnicodeBuffer) bufferHolder.get());
          break;
        }

        // Entity fields are never compared with the stored value, so each one read counts as
        // changed.
        mkv.getEntityManager().readEntity(reader, getOrCreateStringBuffer(i, 0));
        break;
      }
      cnt++;
    }

    // Only place in this method that touches setMask after allocation. First assignments above
    // rely on this merge of mask with setMask to be recorded.
    BitMaskUtil.orAssign(mask, setMask);
    return cnt;
  }

  @Override
  public int readValues(int[] fields, Object[] values, int[] set_mask) {
    if (setMask == null) {
      allocateMask();
    }

    boolean res;
    int recidx;
    int count = 0;
    int idx;
    Object obj;
    for (int i = fields.length - 1; i >= 0; i--) {
      res = false;
      recidx = fields[i];
      obj = values[i];
      idx = type.getFieldTypeIndex(recidx);

      switch (type.getFieldType(recidx).intValue()) {
      case 0: {
        CharSequence v2;
        if (stringValues == null) {
          allocateArray(0);
        }
        MkvUnicodeBuffer v = stringValues[idx];
        v2 = null;
        // Anything other than a CharSequence or StringValue, null included, leaves v2 null, and
        // the stored string is left as it was.
        if (obj instanceof CharSequence) {
          v2 = (CharSequence) obj;
        } else if (obj instanceof StringValue) {
          v2 = ((StringValue) obj).getString();
        }
        // With no buffer and no incoming string neither branch writes, and the else branch never
        // touches the null v because v2 is checked first.
        if (v == null && v2 != null) {
          v = new MkvUnicodeBuffer(mkv);
          v.set(v2);
          stringValues[idx] = v;
          res = true;
        } else {
          if (v2 != null && v.setAndTest(v2)) { // if no chars, just leave the
                                                // string
                                                // buffer cleared
            res = true;
          }
        }
        break;
      }

      case 1: {
        double v = 0;
        if (realValues == null) {
          allocateArray(1);
        }
        // Unrecognised or null objects give 0.0, which still counts as a change if the field was
        // unset or held another value.
        if (obj instanceof Double) {
          v = ((Double) obj).doubleValue();
        } else if (obj instanceof RealValue) {
          v = ((RealValue) obj).getReal();
        }
        if (BitMaskUtil.isSet(setMask, recidx) && !isDifferent(realValues[idx], v)) {
          break;
        }
        realValues[idx] = v;
        res = true;
        break;
      }

      case 2:
        int vi = 0;
        if (obj instanceof Integer) {
          vi = ((Integer) obj).intValue();
        } else if (obj instanceof IntValue) {
          vi = ((IntValue) obj).getInt();
        }

        if (intValues == null) {
          allocateArray(2);
        }
        // The set-bit check means a first value of 0 is recorded as a change even though the new
        // array already holds 0.
        if (intValues[idx] == vi && BitMaskUtil.isSet(setMask, recidx)) {
          break;
        }
        intValues[idx] = vi;
        res = true;
        break;

      case 3: {
        int vi2 = 0;
        if (obj instanceof Integer) {
          vi2 = ((Integer) obj).intValue();
        } else if (obj instanceof IntValue) {
          vi2 = ((IntValue) obj).getInt();
        } else if (obj instanceof Date) {
          // Type 3 converts Date and Calendar with getMkvDate, and type 4 below uses getMkvTime.
          // Both end up in the shared int array.
          vi2 = MkvSupplyUtils.getMkvDate((Date) obj);
        } else if (obj instanceof Calendar) {
          vi2 = MkvSupplyUtils.getMkvDate((Calendar) obj);
        }

        if (intValues == null) {
          allocateArray(2);
        }
        if (intValues[idx] == vi2 && BitMaskUtil.isSet(setMask, recidx)) {
          break;
        }
        intValues[idx] = vi2;
        res = true;
        break;
      }

      case 4:
        int vi4;
        if (obj instanceof Integer) {
          vi4 = ((Integer) obj).intValue();
        } else if (obj instanceof IntValue) {
          vi4 = ((IntValue) obj).getInt();
        } else if (obj instanceof Date) {
          vi4 = MkvSupplyUtils.getMkvTime((Date) obj);
        } else {
          if (obj instanceof Calendar) {
            vi4 = MkvSupplyUtils.getMkvTime((Calendar) obj);
          } else {
            vi4 = 0;
          }
        }

        if (intValues == null) {
          allocateArray(2);
        }
        if (intValues[idx] == vi4 && BitMaskUtil.isSet(setMask, recidx)) {
          break;
        }
        intValues[idx] = vi4;
        res = true;
        break;
      }

      if (res) {
        count++;
        // Marks the field in both masks, so the caller learns what changed and the record
        // remembers it as set.
        BitMaskUtil.set(set_mask, recidx);
        BitMaskUtil.set(setMask, recidx);
      }
    }
    return count;
  }

  @Override
  public int copyFrom(MkvSupply sup, int[] set_mask) throws MkvInvalidSupplyException {
    // filter is false, so the null filter_mask is never consulted.
    return copyFromMasked(sup, set_mask, false, null);
  }

  @Override
  public int copyFromMasked(MkvSupply sup, int[] set_mask, boolean filter,
    int[] filter_mask) throws MkvInvalidSupplyException {
    if (setMask == null) {
      allocateMask();
    }

    boolean res;
    int recidx;
    int count = 0;
    CharSequence v2;
    int idx;
    MkvUnicodeBuffer v;
    double vd;
    int vi;
    try {
      // Walks only the indices the source supply reports as set. With filter true, indices missing
      // from filter_mask are skipped without any change.
      for (recidx = sup.firstIndex(); recidx >= 0; recidx = sup.nextIndex(recidx)) {
        res = false;
        if (filter && !BitMaskUtil.isSet(filter_mask, recidx)) {
          continue;
        }

        switch (type.getFieldType(recidx).intValue()) {
        case 0:
          if (stringValues == null) {
            allocateArray(0);
          }
          idx = type.getFieldTypeIndex(recidx);
          v = stringValues[idx];
          v2 = sup.getCharSequence(recidx);
          if (v == null && v2 != null) {
            v = new MkvUnicodeBuffer(mkv);
            v.set(v2);
            stringValues[idx] = v;
            res = true;
          } else {
            if (v2 != null && v.setAndTest(v2)) { // if no chars, just leave the
                                                  // string buffer cleared
              res = true;
            }
          }
          break;

        case 1:
          if (realValues == null) {
            allocateArray(1);
          }
          idx = type.getFieldTypeIndex(recidx);
          vd = sup.getDouble(recidx);
          if (BitMaskUtil.isSet(setMask, recidx) && !isDifferent(realValues[idx], vd)) {
            break;
          }
          realValues[idx] = vd;
          res = true;
          break;

        case 2:
        case 3:
        case 4:
          if (intValues == null) {
            allocateArray(2);
          }
          idx = type.getFieldTypeIndex(recidx);
          // Types 2, 3 and 4 are all copied as raw ints, with no date or time conversion.
          vi = sup.getInt(recidx);

          if (intValues[idx] == vi && BitMaskUtil.isSet(setMask, recidx)) {
            break;
          }
          intValues[idx] = vi;
          res = true;
          break;

        case 128:
        case 129:
        case 130:
        case 131:
        case 132:
          // Entity fields cannot be copied from a supply. Fields processed before this one keep
          // their new values and mask bits.
          throw new MkvInvalidSupplyException("Matrices not yet supported");

        }

        if (res) {
          count++;
          BitMaskUtil.set(set_mask, recidx);
          BitMaskUtil.set(setMask, recidx);
        }
      }
    } catch (MkvException e) {
      // Wraps only MkvException. The exception thrown above for entity fields is not an
      // MkvException and passes through unwrapped.
      throw new MkvInvalidSupplyException("Malformed supply", e);
    }
    return count;
  }

  /**
   * Two NaNs count as equal when their raw bits match, where plain != would always call them
   * different. Any other pair uses !=, so 0.0 and -0.0 are equal.
   */
  private boolean isDifferent(double previous, double current) {
    if (Double.isNaN(previous) && Double.isNaN(current)) {
      return Double.doubleToRawLongBits(previous) != Double.doubleToRawLongBits(current);
    } else {
      return previous != current;
    }
  }

  @Override
  public int readFrom(MkvDataOutput out, int[] mask, int maxSize) throws MkvException {
    MkvUnicodeBuffer s;

    // Combines the request with the fields actually held before any bit is visited.
    BitMaskUtil.andAssign(setMask, mask);
    int skippedFields = 0;
    // A field that does not fit is dropped from mask, and the loop goes on, so a smaller later
    // field can still be written. With maxSize 20 and 10 bytes written, a 10-byte string needs 25
    // and is skipped, but an int needs 14 and fits.
    for (int i = BitMaskUtil.firstSetBit(mask); i >= 0; i = BitMaskUtil.nextSetBit(mask, i)) {
      switch (type.getFieldType(i).intValue()) {
      case 0:
        s = stringValues[type.getFieldTypeIndex(i)];
        // For a string, the size check counts the 4-byte length, the characters and the trailing
        // null.
        if (out.size() + 4 + s.byteArrayLength() + 1 > maxSize) {
          BitMaskUtil.clear(mask, i);
          skippedFields++;
          continue;
        }
        // The written length includes the trailing null, matching the l1 + 1 that writeDelta
        // expects.
        out.writeInt(s.byteArrayLength() + 1);
        out.writeUnicodeBuffer(s);
        break;

      case 1:
        if (out.size() + 8 > maxSize) {
          BitMaskUtil.clear(mask, i);
          skippedFields++;
          continue;
        }
        out.writeDouble(realValues[type.getFieldTypeIndex(i)]);
        break;

      case 2:
      case 3:
      case 4:
        if (out.size() + 4 > maxSize) {
          BitMaskUtil.clear(mask, i);
          skippedFields++;
          continue;
        }
        out.writeInt(intValues[type.getFieldTypeIndex(i)]);
        break;

      case 128:
      case 129:
      case 130:
      case 131:
      case 132:

        if (stringValues[type.getFieldTypeIndex(i)].byteArrayLength()
            + (out.size() / 8) * 8 + 8 // round down to a multiple of 8
            > maxSize) {
          BitMaskUtil.clear(mask, i);
          skippedFields++;
          continue;
        }

        // Pads with zero bytes up to the next multiple of 8. At size 13, pm is 5 and j runs from 2
        // down to 0, writing 3 bytes to reach 16.
        final int pm = (out.size() % 8);
        if (pm != 0) {
          for (int j = 8 - pm - 1; j >= 0; j--) {
            out.writeByte(0);
          }
        }

        out.writeUnicodeBufferRaw(stringValues[type.getFieldTypeIndex(i)]);
        break;
      }
    }

    return skippedFields;
  }

  @Override
  public int firstIndex() {
    return setMask != null ? BitMaskUtil.firstSetBit(setMask) : -1;
  }

  @Override
  public int lastIndex() {
    return setMask != null ? BitMaskUtil.lastSetBit(setMask) : -1;
  }

  @Override
  public int nextIndex(int idx) {
    // Out-of-range indices give -1 rather than an exception, as isSet below gives false.
    return setMask != null && idx >= 0 && idx < type.size() ? BitMaskUtil.nextSetBit(
        setMask, idx) : -1;
  }

  @Override
  public boolean isSet(int idx) {
    return setMask != null && idx >= 0 && idx < type.size() ? BitMaskUtil.isSet(
        setMask, idx) : false;
  }

  /**
   * Package-private. Returns the live mask array, not a copy.
   */
  int[] getSetMask() {
    return setMask;
  }

  @Override
  public MkvFieldType getType(int idx) throws MkvException {
    // Checks only the range, so it answers for fields that are not set.
    if (idx < 0 || idx >= type.size()) {
      throw new MkvException("Out of Bounds");
    }
    return type.getFieldType(idx);
  }

  @Override
  public int getInt(int idx) throws MkvException {
    // Every getter below checks the set bit first, then whether the field type is compatible, and
    // only then reads the array slot.
    if (!isSet(idx)) {
      throw new MkvException("Field not set at index [" + idx + "]");
    }
    if (!type.getFieldType(idx).isCompatible(MkvFieldType.INT)) {
      throw new MkvException("Wrong index");
    }
    return intValues[type.getFieldTypeIndex(idx)];
  }

  @Override
  public double getDouble(int idx) throws MkvException {
    if (!isSet(idx)) {
      throw new MkvException("Field not set at index [" + idx + "]");
    }
    if (!type.getFieldType(idx).isCompatible(MkvFieldType.REAL)) {
      throw new MkvException("Wrong index");
    }
    return realValues[type.getFieldTypeIndex(idx)];
  }

  @Override
  public CharSequence getCharSequence(int idx) throws MkvException {
    if (!isSet(idx)) {
      throw new MkvException("Field not set at index [" + idx + "]");
    }
    if (!type.getFieldType(idx).isCompatible(MkvFieldType.STR)) {
      throw new MkvException("Wrong index");
    }
    // Returns the stored buffer itself, so changes made through it change this record.
    return stringValues[type.getFieldTypeIndex(idx)];
  }

  public MkvUnicodeBuffer getStringBuffer(int idx) throws MkvException {
    if (!isSet(idx)) {
      throw new MkvException("Field not set at index [" + idx + "]");
    }
    if (!type.getFieldType(idx).isCompatible(MkvFieldType.STR)) {
      throw new MkvException("Wrong index");
    }
    return stringValues[type.getFieldTypeIndex(idx)];
  }

  @Override
  public String getString(int idx) throws MkvException {
    if (!isSet(idx)) {
      throw new MkvException("Field not set at index [" + idx + "]");
    }
    if (!type.getFieldType(idx).isCompatible(MkvFieldType.STR)) {
      throw new MkvException("Wrong index");
    }

    // Unlike getCharSequence, returns a new String detached from the buffer.
    return stringValues[type.getFieldTypeIndex(idx)].toString();
  }

  @Override
  public Object getObject(int idx) throws MkvException {
    if (!isSet(idx)) {
      throw new MkvException("Field not set at index [" + idx + "]");
    }
    // Numbers come back boxed, strings as the live buffer, and entity fields as null.
    switch (type.getFieldType(idx).intValue()) {
    case 0:
      return stringValues[type.getFieldTypeIndex(idx)];

    case 1:
      return new Double(realValues[type.getFieldTypeIndex(idx)]);

    case 2:
    case 3:
    case 4:
      return new Integer(intValues[type.getFieldTypeIndex(idx)]);

    case 128:
    case 129:
    case 130:
    case 131:
    case 132:
      return null;

    }
    return null;
  }

  /**
   * Builds a one-line debug description. smask shows fmask.length * 32 bits taken from sup.isSet,
   * and each field of sup is tagged SENT when isSnap or ignoreChanged is set or its bit is in
   * fmask.
   */
  public static String describe(MkvType type, MkvSupply sup, boolean ignoreChanged,
    boolean isSnap, int[] cmask, int[] fmask) {
    final StringBuffer sb = new StringBuffer();
    sb.append("icm=");
    sb.append(ignoreChanged ? '1' : '0');
    sb.append(" snp=");
    sb.append(isSnap ? '1' : '0');
    sb.append(" smask=");
    for (int i = 0; i < fmask.length * 32; i++) {
      if (sup != null && sup.isSet(i)) {
        sb.append('1');
      } else {
        sb.append('0');
      }
    }

    sb.append(" cmask=");
    sb.append(BitMaskUtil.toBinaryString(cmask));
    sb.append(" fmask=");
    sb.append(BitMaskUtil.toBinaryString(fmask));

    if (sup != null) {
      boolean sent;
      for (int i = sup.firstIndex(); i >= 0; i = sup.nextIndex(i)) {
        sent = false;

        if (isSnap || ignoreChanged || BitMaskUtil.isSet(fmask, i)) {
          sent = true;
        }

        sb.append(" {");
        sb.append(type.getFieldName(i));
        sb.append(' ');
        try {
          // A getObject failure is swallowed, and the field is still listed with an empty value.
          sb.append(sup.getObject(i).toString());
        } catch (MkvException e) {
        }
        sb.append(' ');
        sb.append(sent ? "SENT" : "NOT SENT");
        sb.append('}');
      }
    }
    return sb.toString();
  }

  /**
   * Clean the fields that have been changed in this cache.
   *
   * @param requestedMask
   *            on entry, it represents the changed field mask, on exit, it will
   *            represent the new add mask
   */
  @Override
  public void mergeFields(int[] requestedMask, int[] resultMask) {
    // Order matters: setMask is cleared using requestedMask before requestedMask is altered by the
    // orAssign below.
    BitMaskUtil.andNotAssign(setMask, requestedMask);
    BitMaskUtil.orAssign(requestedMask, resultMask);
  }

}
