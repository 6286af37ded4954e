/*
 * Builds an MkvSupply for one MkvType by wrapping an MkvMutableSupply and forwarding every set,
 * unset and clear call to it, by field position or by field name.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * 
 * Utility that builds the MkvSupply.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvSupplyBuilder {
	
	private final MkvMutableSupply mutableSupply;
	
	/**
	 * A null record throws NullPointerException from getMkvType, and a record whose type is null
	 * is rejected by the check in the type constructor.
	 */
	public MkvSupplyBuilder(MkvRecord rec) {
		this(rec.getMkvType());
	}
	
	public MkvSupplyBuilder(MkvType type) {
		if (type == null) {
			throw new NullPointerException();
		}
		mutableSupply = new MkvMutableSupply(type);
	}

	public void setField(int pos, Object value) throws MkvFieldNotFoundException {
		mutableSupply.setField(pos, value);
	}
	
	public void unsetField(int pos) {
		mutableSupply.unsetField(pos);
	}
	
	public void setField(String field, Object value) throws MkvFieldNotFoundException {
		mutableSupply.setField(field, value);
	}
	
	public void unsetField(String field) {
		mutableSupply.unsetField(field);
	}
	
	public void clear() {
		mutableSupply.clear();
	}

	public MkvSupply getSupply() {
		return mutableSupply.getSupply();
	}
}
