package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * When an onBehalfOfRegistration is made an event occours on this listener
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfRegistrationListener {
    /**
     * Callback when an onBehalfOfRegistration is made
     * @param res The result of the onBehalfOfRegistration operation
     * @param name The name of the component on behalf of which the operation was performed
     */
    public void onCall(MkvOnBehalfOfRegistrationResult res, String name);
}
