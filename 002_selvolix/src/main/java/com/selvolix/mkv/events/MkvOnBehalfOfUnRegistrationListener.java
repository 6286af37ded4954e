package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvOnBehalfOfUnRegistrationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * When an releaseOnBehalfOfRegistration is made an event occours on this
 * listener
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfUnRegistrationListener extends EventListener {
    /**
     * Callback when an onBehalfOfUnRegistration is made
     * @param caller The name of the releases the onBehalfOfRegistration
     * @param res The result of the onBehalfOfUnRegistration operation
     */
    public void onCall(String caller, MkvOnBehalfOfUnRegistrationResult res);
}
