/*
 * An MkvSupply holding one INT field at index 0, walked by iteration exactly once. getInt and
 * getObject return the value. Asking index 0 for a double or a string throws MkvException "Wrong
 * index" rather than converting. Any other index gets the "Field not set" error, which separates a
 * type mismatch from a missing field.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

class SingleIntSupply implements MkvSupply {
  private final int value;
  
  SingleIntSupply(int val) {
    super();
    value = val;
  }
  
  /**
   * Not part of the interface; each call returns a new one-element array.
   */
  public int[] getIndexes() {
    return new int[]{0};
  }

  @Override
  public int firstIndex() {
    return 0;
  }

  @Override
  public int lastIndex() {
    return 0;
  }

  /**
   * Returns -1 for every input, so a loop starting at firstIndex stops after index 0.
   */
  @Override
  public int nextIndex(int idx) {
    return -1;
  }

  @Override
  public boolean isSet(int idx) {
    return (idx==0);
  }

  @Override
  public MkvFieldType getType(int idx) throws MkvException {
    if (idx==0) {
      return MkvFieldType.INT;
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  @Override
  public int getInt(int idx) throws MkvException {
    if (idx==0) {
      return value;
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  /**
   * The int is not widened to double; index 0 still throws.
   */
  @Override
  public double getDouble(int idx) throws MkvException {
    if (idx==0) {
      throw new MkvException("Wrong index");
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  @Override
  public CharSequence getCharSequence(int idx) throws MkvException {
    if (idx==0) {
      throw new MkvException("Wrong index");
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  @Override
  public String getString(int idx) throws MkvException {
    if (idx==0) {
      throw new MkvException("Wrong index");
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  /**
   * Boxes a new Integer on each call.
   */
  @Override
  public Object getObject(int idx) throws MkvException {
    if (idx==0) {
      return new Integer(value);
    }
    throw new MkvException("Field not set at index ["+idx+"]");
  }  
}
