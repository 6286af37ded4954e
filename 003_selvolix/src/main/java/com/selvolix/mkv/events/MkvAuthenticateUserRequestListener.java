/*
 * Single-method callback whose onCall receives the MkvAuthenticationResult of a user
 * authentication request.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvAuthenticateUserRequestListener {
    public void onCall(MkvAuthenticationResult r);
}
