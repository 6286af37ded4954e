/*
 * Carries the result of a successful password authentication to the user's listener: the effective
 * username and the group set, both returned as the stored references.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithPasswordResponseEvent;

import java.util.Set;

public class PasswordAuthEvent implements MkvOnBehalfOfAuthenticationWithPasswordResponseEvent {

	private final String username;
    private final Set<String> groupList;
	public PasswordAuthEvent(String username, Set<String> groupList) {
		this.username = username;
        this.groupList = groupList;
	}
	

	@Override
	public String getUsername() {
		return username;
	}


    @Override
    public Set<String> getGroupList() {
        return groupList;
    }
}
