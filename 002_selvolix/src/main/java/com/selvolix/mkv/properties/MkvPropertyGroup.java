/*
 * Same shape as MkvProperty, except checkValue and acceptValue take a name alongside the value.
 */
package com.selvolix.mkv.properties;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvPropertyGroup {

    String getName();

	String getDefaultValue();

	String getDescription();
	void checkValue(String name , String value) throws Throwable;
	boolean acceptValue(String name , String value);
}
