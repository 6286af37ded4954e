/*
 * Implements the method-free IMkvCustomStatsManager; its one constructor takes a
 * MkvCustomStatsManager and, unlike its siblings, carries no @Inject annotation.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvCustomStatsManager;
import com.selvolix.mkv_wrappers.IMkvCustomStatsManager;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvCustomStatsManagerImpl implements IMkvCustomStatsManager {
	public MkvCustomStatsManagerImpl(MkvCustomStatsManager manager) {
	}
}
