package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The MkvLicenseListener interface specifies a listener able
 * to respond to the events raised when a license state changes.
 * 
 * The Mkv API guarantees that the delivery of LicenseEvents happens 
 * asynchronously, that is not in the thread in which the 
 * requestLicense() method is called.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvLicenseListener extends EventListener {
    /** 
     * This method is automatically called every time
     * Mkv acquires a license.
     * 
     * @param event the license event desctription
     */
    void onLicenseAcquired(MkvLicenseEvent event);
    /** 
     * This method is automatically called every time
     * Mkv fails to acquire a license. You may supplying another license
     * to Mkv using the method supplyLicense.
     * 
     * @param event the license event desctription
     * @param errMsg the error message returned by Mkv
     * @see Mkv#supplyLicense(String)
     */
    void onLicenseAcquireFailed(MkvLicenseEvent event, String errMsg);
    /** 
     * This method is automatically called every time
     * Mkv loses a license (due to connection loss, service failure,
     * program termination).
     * 
     * @param event the license event desctription
     */
    void onLicenseLost(MkvLicenseEvent event);
}
