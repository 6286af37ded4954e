/*
 * Single-method callback whose onCall receives the MkvGenericUserRequestResult of a generic user
 * request.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvGenericUserRequestResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvGenericUserRequestListener {
    public void onCall(MkvGenericUserRequestResult result);
}
