package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * When an onBehalfOfRegistration is released an event occours on this listener
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvReleaseLicenseListener extends EventListener {

    /**
     * Callback when an releaseOnBehalfOfRegistration is made
     * @param comp The name of the component wich release the
     * onBehalfOfRegistration
     * @param error The error that occours
     */
    public void onCall(String comp, MkvLicenseError error);
}
