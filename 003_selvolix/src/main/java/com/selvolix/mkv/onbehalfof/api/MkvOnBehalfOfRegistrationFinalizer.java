package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfRegistrationListener;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfRegistrationFinalizer
{
    /**
     * Completes the registration of the component with its API version, application version and
     * hardware info; userListener is passed along for the outcome.
     */
    void completeRegistration(
            String component, 
            String apiVersion, 
            String appVersion, 
            String hwInfo, 
            MkvOnBehalfOfRegistrationListener userListener
    );

    /**
     * Abandons the registration instead of completing it.
     */
    void cancel();
}
