/*
 * Extends MkvOnBehalfOfRegistrationListener with onCallExt, which delivers the registration result
 * together with a from string and an error id.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfRegistrationListenerExt extends MkvOnBehalfOfRegistrationListener {
    public void onCallExt(MkvOnBehalfOfRegistrationResult r, String from, String error_id);
}
