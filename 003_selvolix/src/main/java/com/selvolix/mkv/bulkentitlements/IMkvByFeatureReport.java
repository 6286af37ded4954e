package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Represents the entire result of a ESLib
 * By-Feature Entitlement Report query.  The
 * result is organized by user.
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvByFeatureReport extends Iterable<IMkvByFeatureUserReport> {

	/**
	 * The namespace from which the request was made.
	 * @return	The namespace.
	 */
	public String getNamespace();
	
	/**
	 * Gets an object representing this report for a single user.
	 * @param user The name of the user.
	 * @return	A {@link IMkvByFeatureUserReport} object summarizing
	 * this report for the specified user, or <code>null</code> if the 
	 * user is not in this report.
	 */
	public IMkvByFeatureUserReport getReport(String user);

}
