/*
 * Receives the outcome of a token authentication made on behalf of another user. It mirrors the
 * password listener.
 */
package com.selvolix.mkv.events.onbehalfof;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;
import com.selvolix.mkv.onbehalfof.api.MkvOnBehalfOfRegistrationFinalizer;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfAuthenticationWithTokenResponseListener {

    /**
     * Success passes the token event with a registration finalizer.
     */
    void onAuthenticationSuccess(MkvOnBehalfOfAuthenticationWithTokenResponseEvent event, MkvOnBehalfOfRegistrationFinalizer finalizer);

    /**
     * Failure passes a result reason and message.
     */
    void onAuthenticationFailure(MkvOnBehalfOfAuthenticationResult reason, String message);

}
