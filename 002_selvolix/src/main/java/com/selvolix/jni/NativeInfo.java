/*
 * Declares static native methods, named for process ID, time, CPU time and machine memory, backed
 * by the jmkv library that is loaded when the class initializes.
 */
package com.selvolix.jni;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class NativeInfo {

	static {
		System.loadLibrary("jmkv");
	}

	public static native long getPID();

	public static native long currentTimeNanos();

	public static native long cpuTime();

	public static native long machineTotalMemory();

}
