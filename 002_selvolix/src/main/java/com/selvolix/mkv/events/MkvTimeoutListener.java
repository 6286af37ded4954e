/*
 * One no-argument callback, so a timeout arrives with no accompanying data.
 */
package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvTimeoutListener {
    public void onTimeout();
}
