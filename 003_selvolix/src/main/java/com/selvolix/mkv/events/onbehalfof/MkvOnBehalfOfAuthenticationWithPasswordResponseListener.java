/*
 * Receives the outcome of a password authentication made on behalf of another user.
 */
package com.selvolix.mkv.events.onbehalfof;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;
import com.selvolix.mkv.onbehalfof.api.MkvOnBehalfOfRegistrationFinalizer;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfAuthenticationWithPasswordResponseListener {

    /**
     * On success the caller gets both the result event and a registration finalizer in one call.
     */
    void onAuthenticationSuccess(MkvOnBehalfOfAuthenticationWithPasswordResponseEvent event, MkvOnBehalfOfRegistrationFinalizer finalizer);

    /**
     * On failure only a result reason and a message string arrive.
     */
    void onAuthenticationFailure(MkvOnBehalfOfAuthenticationResult reason, String message);

}
