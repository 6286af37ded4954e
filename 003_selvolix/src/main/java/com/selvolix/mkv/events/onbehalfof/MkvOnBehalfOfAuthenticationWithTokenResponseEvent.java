/*
 * Read-only view of a token authentication result: username, group set, and the token attributes
 * returned as one string rather than a map.
 */
package com.selvolix.mkv.events.onbehalfof;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Set;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfAuthenticationWithTokenResponseEvent {

    String getUsername();

    String getTokenAttributeMap();

    Set<String> getGroupList();

}
