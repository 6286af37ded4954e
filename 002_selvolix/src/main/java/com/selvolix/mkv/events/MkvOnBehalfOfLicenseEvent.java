package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * This event extends MkvLicenseEvent interface to provide 
 * an access to the session token whose information have been used to acquire the 
 * on-behalf-of license.
 * 
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfLicenseEvent extends MkvLicenseEvent {
    /**
     * returns the encoded authentication session token used to acquire this on-behalf-of license.
     * 
     * @return the encoded session token used for the authentication.
     */
    public String getToken();
}
