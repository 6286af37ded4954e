/*
 * Adapts a library MkvType to IMkvType by forwarding each call unchanged to the one wrapped
 * instance, with no caching or extra checks. Field lookups, identity, publish state and publish or
 * unpublish all reach that instance, and their exceptions pass through as thrown.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv_wrappers.IMkvType;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvTypeImpl implements IMkvType {
	private final MkvType type;

	/**
	 * There is no null check; a null type fails on the first forwarded call with
	 * NullPointerException.
	 */
	public MkvTypeImpl(MkvType type) {
		this.type = type;
	}

	@Override
	public int size() {
		return type.size();
	}

	@Override
	public String getFieldName(int idx) {
		return type.getFieldName(idx);
	}

	@Override
	public MkvFieldType getFieldType(int idx) {
		return type.getFieldType(idx);
	}

	@Override
	public MkvFieldType getFieldType(String name) {
		return type.getFieldType(name);
	}

	@Override
	public int getFieldIndex(String name) {
		return type.getFieldIndex(name);
	}

	@Override
	public int[] getFieldIndexes(String[] names) {
		return type.getFieldIndexes(names);
	}

	@Override
	public String[] getFieldNames(int[] ids) {
		return type.getFieldNames(ids);
	}

	@Override
	public MkvType asMkvType() {
		// Returns the wrapped instance itself, not a copy; MkvMQManagerImpl relies on this to pass
		// an IMkvType into the library's create.
		return type;
	}

	@Override
	public String getName() {
		return type.getName();
	}

	@Override
	public String getFrom() {
		return type.getFrom();
	}

	@Override
	public String getOrig() {
		return type.getOrig();
	}

	@Override
	public MkvObjectType getMkvObjectType() {
		return type.getMkvObjectType();
	}

	@Override
	public boolean isValid() {
		return type.isValid();
	}

	@Override
	public boolean isLocal() {
		return type.isLocal();
	}

	@Override
	public void publish() throws MkvException {
		type.publish();
	}

	@Override
	public void unpublish() throws MkvObjectNotAvailableException {
		type.unpublish();
	}

	@Override
	public int getPublishTimeStamp() {
		return type.getPublishTimeStamp();
	}
}
