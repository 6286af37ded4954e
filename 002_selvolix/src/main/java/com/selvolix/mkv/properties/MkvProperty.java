/*
 * Contract for a named setting that exposes its default value and description as text and checks a
 * candidate text value.
 */
package com.selvolix.mkv.properties;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvProperty {

    String getName();

	String getDefaultValue();

	String getDescription();
	void checkValue(String value) throws Throwable;
	boolean acceptValue(String value);
}
