package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The field values of one update, addressed by field index. Indexes of the set fields are
 * walked with firstIndex() and nextIndex(int); both return -1 when no further field is set.
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvSupply {

	public int firstIndex();

	public int lastIndex();

	public int nextIndex(int idx);

	public boolean isSet(int idx);

	public MkvFieldType getType(int idx) throws MkvException;

	public int getInt(int idx) throws MkvException;

	public double getDouble(int idx) throws MkvException;

	public CharSequence getCharSequence(int idx) throws MkvException;

	public String getString(int idx) throws MkvException;

	public Object getObject(int idx) throws MkvException;
}
