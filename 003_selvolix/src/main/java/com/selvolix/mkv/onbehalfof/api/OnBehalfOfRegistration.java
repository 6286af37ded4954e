/*
 * Contract for one on-behalf-of registration: it receives its outcome and reports the registered
 * user, domain and host.
 */
package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfRegistrationResult;

public interface OnBehalfOfRegistration extends OnBehalfOfSessionBase
{
    void onRegistrationResult(final MkvOnBehalfOfRegistrationResult result);

    String getRegisteredUser();

    String getRegisteredDomain();

    String getRegisteredHost();
}
