/*
 * Extends MkvAuthenticationListener with onCallExt, which delivers the authentication result
 * together with a component string and a message.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvAuthenticationListenerExt extends MkvAuthenticationListener {
    public void onCallExt(String component, MkvAuthenticationResult result, String message);
}
