package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Provides callbacks for receiving a completed bulk entitlement
 * report object. 
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvByFeatureEntitlementReportListener {
	
	/**
	 * The event callback notifying you that report building 
	 * has been completed.
	 * @param report	The completed report
	 */
	public void onReportCompleted(IMkvByFeatureReport report);
	
    /**
     * This notification is called if some error occurs in building the report.
     * <p>Implementers should set their own concurrency guards.
     * @param report		The report that failed.
     * @param description	The human-readable explanatory text.
     */    
	public void onReportError(IMkvByFeatureReport report, String description);
	
	/**
	 * The event callback notifying you that report building 
	 * has timed out.
	 * @param report	The report that timed out.
	 */	
	public void onReportTimeout(IMkvByFeatureReport report);

}
