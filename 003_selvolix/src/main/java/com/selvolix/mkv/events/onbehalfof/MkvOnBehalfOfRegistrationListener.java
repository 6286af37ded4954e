/*
 * Receives the outcome of an on-behalf-of registration: an identifier string on success, or a
 * result code on failure.
 */
package com.selvolix.mkv.events.onbehalfof;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfRegistrationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfRegistrationListener {

    void onRegistrationSuccess(String registrationId);

    void onRegistrationFailure(MkvOnBehalfOfRegistrationResult result);

}
