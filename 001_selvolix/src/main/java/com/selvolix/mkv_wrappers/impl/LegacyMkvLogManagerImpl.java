/*
 * Injectable ILegacyMkvLogManager: a javax.inject container builds it from a MkvLogManager through
 * the @Inject constructor, and the interface declares no methods to implement.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvLogManager;
import com.selvolix.mkv_wrappers.ILegacyMkvLogManager;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@Keep
@KeepPublicClassMemberNames
public class LegacyMkvLogManagerImpl implements ILegacyMkvLogManager {
	@Inject
	public LegacyMkvLogManagerImpl(MkvLogManager manager) {
	}
}
