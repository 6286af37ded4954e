package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfRegistrationListener;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfRegistrationFinalizer
{
    /**
     * Completes the registration with the display identity and data; registrationListener is
     * passed along for the outcome.
     */
    void completeRegistration(
            String displayUser, 
            String displayHost, 
            String displayDomain, 
            String data, 
            MkvOnBehalfOfRegistrationListener registrationListener
    );

    /**
     * Abandons the registration instead of completing it.
     */
    void cancel();
}
