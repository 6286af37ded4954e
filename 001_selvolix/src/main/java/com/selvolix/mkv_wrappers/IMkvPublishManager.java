package com.selvolix.mkv_wrappers;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface IMkvPublishManager {
	/**
	 * @return the function of that name, or null if there is none
	 */
	IMkvFunction getMkvFunction(String name);
}
