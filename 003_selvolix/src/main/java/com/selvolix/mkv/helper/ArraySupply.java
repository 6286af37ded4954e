/*
 * Wraps a caller's array of field values as an MkvSupply whose field index is the array position,
 * where a null element means the field is not set. The constructor copies the array once,
 * normalising each element and recording its MkvFieldType in a parallel array. Every accessor
 * afterwards only reads those two arrays. The iteration methods skip null slots, so firstIndex,
 * nextIndex and lastIndex walk just the set fields. The typed getters check the recorded type
 * before returning a value.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvValue;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

class ArraySupply implements MkvSupply {
  
  /**
   * Normalised field values indexed by field position; a null slot is an unset field and is
   * skipped by every iteration method.
   */
  private final Object[] values;
  /**
   * Kept in step with values: a slot left unset gets null in both arrays, and getType reads only
   * this array.
   */
  private final MkvFieldType[] types;
  
  /**
   * Defaults usesDateTimeObjects to true, so DATE and TIME MkvValues keep their own field type.
   */
  ArraySupply(Object[] values) {
    this(values, true);
  }
  
  /**
   * When usesDateTimeObjects is false, DATE and TIME MkvValues are stored as plain INT fields
   * holding v.getInt(), and getType then reports INT for them.
   */
  ArraySupply(Object[] values, boolean usesDateTimeObjects) {
    super();
    // Copies into arrays owned by this supply, so later writes to the caller's array do not change
    // what it reports.
    this.values = new Object[values.length];
    this.types = new MkvFieldType[values.length];
    for(int i = values.length-1; i>=0; --i)  {

      this.values[i] = values[i];
      
      Object obj = this.values[i];
      if (obj==null)  {
        types[i] = null;
      } else if (obj instanceof CharSequence) {
        types[i] = MkvFieldType.STR;
        this.values[i] = obj.toString();
      } else if (obj instanceof Double) {
        types[i] = MkvFieldType.REAL;
      } else if (obj instanceof Integer) {
        types[i] = MkvFieldType.INT;
      } else if (obj instanceof MkvValue) {
        MkvValue v = (MkvValue)obj;
        switch(v.getType().intValue()) {
          case MkvFieldType.DATE_code:
            if (usesDateTimeObjects) {
              types[i] = MkvFieldType.DATE;
              this.values[i] = MkvValue.createAsDate(v.getInt());
            } else {
              types[i] = MkvFieldType.INT;
              this.values[i] = new Integer(v.getInt());
            }
            break;
          case MkvFieldType.TIME_code:
            if (usesDateTimeObjects) {
              types[i] = MkvFieldType.TIME;
              this.values[i] = MkvValue.createAsTime(v.getInt());
            } else {
              types[i] = MkvFieldType.INT;
              this.values[i] = new Integer(v.getInt());
            }
            break;
          case MkvFieldType.INT_code:
            types[i] = MkvFieldType.INT;
            this.values[i] = new Integer(v.getInt());
            break;
          case MkvFieldType.REAL_code:
            types[i] = MkvFieldType.REAL;
            this.values[i] = new Double(v.getReal());
            break;
          case MkvFieldType.STR_code:
            types[i] = MkvFieldType.STR;
            this.values[i] = v.getString();
            break;
          // Any other MkvValue type code leaves the slot unset, so iteration skips it as if the
          // element were null.
          default:
            this.types[i] = null;
            this.values[i] = null;
        }
      } else {
        // Any other element class, such as Long or Float, aborts construction with
        // ClassCastException.
        throw new ClassCastException();
      }
    }
  }

  /**
   * Scans upward from 0 and returns -1 when no slot is set, including for an empty array.
   */
  @Override
  public int firstIndex() {
    for(int i = 0; i<values.length; ++i)  {
      if (values[i]!=null) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int lastIndex() {
    for(int i = values.length-1; i>=0; --i)  {
      if (values[i]!=null) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A negative idx is treated as -1 so the scan starts at 0. For values {null, "a", null, 5},
   * nextIndex(-7) gives 1, nextIndex(1) gives 3 and nextIndex(3) gives -1.
   */
  @Override
  public int nextIndex(int idx) {
    if (idx<0) {
      idx = -1;
    }
    for(int i  = idx+1; i<values.length; ++i) {
      if (values[i]!=null) {
        return i;
      }
    }
    return -1;
  }

  /**
   * An index out of range returns false rather than throwing.
   */
  @Override
  public boolean isSet(int idx) {
    if (idx>=0 && idx<values.length) {
      return values[idx]!=null;
    }
    return false;
  }

  @Override
  public MkvFieldType getType(int idx) throws MkvException {
    if (idx>=0 && idx<values.length && types[idx]!=null) {
      return types[idx];
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  /**
   * Accepts INT, DATE and TIME slots, reading an Integer directly or an MkvValue through getInt. A
   * REAL or STR slot throws "Bad type", and an unset or out-of-range index throws "Field not set".
   */
  @Override
  public int getInt(int idx) throws MkvException {
    if (idx>=0 && idx<values.length && values[idx]!=null) {
      if (types[idx]==MkvFieldType.INT || types[idx]==MkvFieldType.DATE || types[idx]==MkvFieldType.TIME) {
        if (values[idx] instanceof Integer) {
          return ((Integer)values[idx]).intValue();
        } else if (values[idx] instanceof MkvValue) {
          return ((MkvValue)values[idx]).getInt();
        }  
      } else {
        throw new MkvException("Bad type");       
      }
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  /**
   * Only REAL slots are accepted; an INT slot is not widened and throws "Bad type".
   */
  @Override
  public double getDouble(int idx) throws MkvException {
    if (idx>=0 && idx<values.length && values[idx]!=null) {
      if (types[idx]==MkvFieldType.REAL) {
        if (values[idx] instanceof Double) {
          return ((Double)values[idx]).doubleValue();
        } else if (values[idx] instanceof MkvValue) {
          return ((MkvValue)values[idx]).getReal();
        }  
      } else {
        throw new MkvException("Bad type");       
      }
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  /**
   * Only STR slots are accepted; after construction these hold the String made from the caller's
   * CharSequence.
   */
  @Override
  public CharSequence getCharSequence(int idx) throws MkvException {
    if (idx>=0 && idx<values.length && values[idx]!=null) {
      if (types[idx]==MkvFieldType.STR) {
        if (values[idx] instanceof CharSequence) {
          return (CharSequence)values[idx];
        } else if (values[idx] instanceof MkvValue) {
          return ((MkvValue)values[idx]).getString();
        }  
      } else {
        throw new MkvException("Bad type");       
      }
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  /**
   * Returns the String value set in the supply
   * 
   * @param idx   index of the value to be queried
   * @return The string value
   */
  @Override
  public String getString(int idx) throws MkvException {
    return getCharSequence(idx).toString();
  }  
  
  /**
   * Returns the normalised object, not the caller's original: a String, Integer or Double, or an
   * MkvValue for DATE and TIME.
   */
  @Override
  public Object getObject(int idx) throws MkvException {
    if (idx>=0 && idx<values.length && values[idx]!=null) {
      return values[idx];
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }
}
