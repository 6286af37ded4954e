package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The MkvLicenseListenerExt interface extends MkvLicenseListener interface to cope
 * with on-behalf-of license functionalities.
 * 
 * The Mkv API guarantees that the delivery of LicenseEvents happens 
 * asynchronously, that is not in the thread in which the 
 * requestOnBehalfOfLicense() method is called. 
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvLicenseListenerExt extends MkvLicenseListener {
    /** 
     * This method is automatically called every time
     * Mkv acquires an on-behalf-of license.
     * 
     * @param event the license event description
     */
    void onBehalfOfLicenseAcquired(MkvOnBehalfOfLicenseEvent event);
    /** 
     * This method is automatically called every time
     * Mkv fails to acquire an on-behalf-of license. You may supply another license
     * to Mkv using the method supplyLicense.
     * 
     * @param event the license event description
     * @param errMsg the error message returned by Mkv
     * @see Mkv#supplyLicense(String)
     */
    void onBehalfOfLicenseAcquireFailed(MkvOnBehalfOfLicenseEvent event, String errMsg);
    /** 
     * This method is automatically called every time
     * Mkv loses an on-behalf-of license (due to connection loss, service failure,
     * program termination).
     * 
     * @param event the license event description
     */
    void onBehalfOfLicenseLost(MkvOnBehalfOfLicenseEvent event);
}
