/*
 * Wrapper that exposes an MkvComponent through IMkvComponent, forwarding each getter, equals,
 * hashCode and toString to the held component. asMkvComponent hands back the wrapped object for
 * code that needs the underlying type.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvComponent;
import com.selvolix.mkv_wrappers.IMkvComponent;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvComponentImpl implements IMkvComponent {
	
	private final MkvComponent component;

	public MkvComponentImpl(MkvComponent mkvComponent) {
		this.component = mkvComponent;
	}

	@Override
	public boolean equals(Object obj) {
		// Another wrapper is unwrapped first, so equality with another wrapper depends on
		// MkvComponent's equals.
		if (obj instanceof MkvComponentImpl) {
			obj = ((MkvComponentImpl) obj).component;
		}
		return component.equals(obj);
	}

	@Override
	public String getAPIVersion() {
		return component.getAPIVersion();
	}

	@Override
	public String getApplicationVersion() {
		return component.getApplicationVersion();
	}

	@Override
	public String getHost() {
		return component.getHost();
	}

	@Override
	public String getHostName() {
		return component.getHostName();
	}

	@Override
	public String getName() {
		return component.getName();
	}

	@Override
	public int getPort() {
		return component.getPort();
	}

	@Override
	public String getType() {
		return component.getType();
	}

	@Override
	public String getUserName() {
		return component.getUserName();
	}

	@Override
	public int hashCode() {
		// Delegated like equals, so a wrapper's hash equals its component's, and two wrappers over
		// one component hash alike.
		return component.hashCode();
	}

	@Override
	public String toString() {
		return component.toString();
	}

	@Override
	public MkvComponent asMkvComponent() {
		// Returns the held reference itself, not a copy, so the caller and every wrapper around it
		// share one object.
		return component;
	}
}
