/*
 * Holds the engine version string and its release date as public string constants.
 */
package com.selvolix.utils;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public class MkvVersion {
	public final static String engine_version = "1.6.7-p2d1";
	public final static String release_date = "December 15, 2020";
}
