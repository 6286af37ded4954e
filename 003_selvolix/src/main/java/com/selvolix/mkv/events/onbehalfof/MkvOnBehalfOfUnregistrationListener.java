/*
 * Receives the outcome of an on-behalf-of unregistration, which carries no data on success and a
 * result code on failure.
 */
package com.selvolix.mkv.events.onbehalfof;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfUnregistrationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfUnregistrationListener {

    void onUnregistrationSuccess();

    void onUnregistrationFailure(MkvOnBehalfOfUnregistrationResult result);

}
