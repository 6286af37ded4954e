/*
 * Contract for one unregistration: it receives its outcome and reports the requested user and
 * host.
 */
package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfUnregistrationResult;

public interface OnBehalfOfUnregistration extends OnBehalfOfSessionBase
{
    void onUnregistrationResult(final MkvOnBehalfOfUnregistrationResult result);

    String getRequestedUser();

    String getRequestedHost();
}
