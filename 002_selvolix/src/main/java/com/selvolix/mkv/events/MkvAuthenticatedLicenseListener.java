package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The MkvAuthenticatedLicenseListener interface specifies a listener able
 * to respond to the event raised when an on-behalf-of license is requested
 * following an on-behalf-of authentication call.
 * 
 * The Mkv API guarantees that a delivery of MkvOnBehalfOfLicensEvent happens asynchronously, that is
 * not in the thread in which the authenticate() method is called.
 * 
 * The <code>onCall()</code> method is invoked with the outcome of the license request.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvAuthenticatedLicenseListener extends EventListener {
    /**
     * Receives the outcome of the on-behalf-of authentication.
     * This method is called by Mkv core.
     * 
     * @param token
     *            containing authentication data.
     * @param feature
     *            The feature name
     * @param  num
     *            The number of requested features
     * @param error
     *            The license error describing the outcome of the request
     */
    void onCall(String token, String feature, int num, MkvLicenseError error);
}
