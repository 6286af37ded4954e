/*
 * Declares an MkvSupply that also exposes a wrapped object of a reported class through get, set
 * and reset, and can be refreshed from another supply.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvSupplyProxy extends MkvSupply {

	public Class getWrappedClass();

	public Object get();

	public void set(Object value);

	public void reset();

	public void update(MkvSupply snapshot) throws MkvException;

}
