/*
 * Read-only view of a password authentication result, giving the authenticated username and its
 * set of group names.
 */
package com.selvolix.mkv.events.onbehalfof;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Set;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfAuthenticationWithPasswordResponseEvent {
    String getUsername();

    Set<String> getGroupList();

}
