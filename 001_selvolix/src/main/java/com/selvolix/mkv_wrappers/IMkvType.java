/*
 * Describes a type's fields, looked up by index or name, singly or in arrays, plus its identity,
 * publish state and publish calls; asMkvType exposes the library MkvType for calls that need one.
 */
package com.selvolix.mkv_wrappers;

import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface IMkvType {
	int size();

	String getFieldName(int idx);

	MkvFieldType getFieldType(int idx);

	MkvFieldType getFieldType(String name);

	int getFieldIndex(String name);

	/**
	 * The array forms map many names to indexes, or many indexes to names, in one call.
	 */
	int[] getFieldIndexes(String[] names);

	String[] getFieldNames(int[] ids);

	MkvType asMkvType();

	String getName();

	String getFrom();

	String getOrig();

	MkvObjectType getMkvObjectType();

	boolean isValid();

	boolean isLocal();

	void publish() throws MkvException;

	void unpublish() throws MkvObjectNotAvailableException;

	int getPublishTimeStamp();
}
