/*
 * An MkvSupply with no fields. Its iteration methods all return -1, so a firstIndex/nextIndex loop
 * runs zero times, and isSet is always false. Every getter throws MkvException naming the
 * requested index, whatever that index is.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

class EmptySupply implements MkvSupply {
  /**
   * -1 is the "no index" marker that loops over firstIndex and nextIndex stop on.
   */
  @Override
  public int firstIndex() {
    return -1;
  }

  @Override
  public int lastIndex() {
    return -1;
  }

  @Override
  public int nextIndex(int idx) {
    return -1;
  }

  @Override
  public boolean isSet(int idx) {
    return false;
  }

  /**
   * Throws even for index 0, unlike the single-value supplies, because no slot exists.
   */
  @Override
  public MkvFieldType getType(int idx) throws MkvException {
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  @Override
  public int getInt(int idx) throws MkvException {
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  @Override
  public double getDouble(int idx) throws MkvException {
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  @Override
  public CharSequence getCharSequence(int idx) throws MkvException {
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  @Override
  public String getString(int idx) throws MkvException {
    throw new MkvException("Field not set at index ["+idx+"]");
  }

  @Override
  public Object getObject(int idx) throws MkvException {
    throw new MkvException("Field not set at index ["+idx+"]");
  }  
}
