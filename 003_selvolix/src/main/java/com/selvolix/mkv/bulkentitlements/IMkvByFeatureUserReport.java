package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Represents the result of a single user in 
 * an ESLib By-Feature Entitlement Report query.
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvByFeatureUserReport extends Iterable<IMkvByFeatureReportRule> {

	/**
	 * The name of the user.
	 * @return The name of the user.
	 */
	public String getUserName();
	
}
