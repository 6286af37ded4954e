package com.selvolix.jni;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Clock of the jmkvwin library; TimestampProvider loads the library before it creates one.
 */
@Keep
@KeepPublicClassMemberNames
public class WinTimeNativeInfo {

	public native long currentTimeMillis();

}
