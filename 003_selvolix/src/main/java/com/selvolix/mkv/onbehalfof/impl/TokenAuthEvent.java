/*
 * Carries the result of a successful token authentication to the user's listener: the username
 * reported by the daemon, the group set and the token attribute map as a single string, all
 * returned as stored.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithTokenResponseEvent;

import java.util.Set;

public class TokenAuthEvent implements MkvOnBehalfOfAuthenticationWithTokenResponseEvent {

	private final String username;
	private final Set<String> groupList;
	private final String tokenAttributeMap;

	public TokenAuthEvent(String username, Set<String> groupList, String tokenAttributeMap) {
		this.username = username;
		this.groupList = groupList;
		this.tokenAttributeMap = tokenAttributeMap;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public Set<String> getGroupList() {
		return groupList;
	}

	@Override
	public String getTokenAttributeMap() {
		return tokenAttributeMap;
	}
}
