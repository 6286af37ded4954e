/*
 * Read-only view of a component's name, type, address, user and versions; asMkvComponent returns
 * the library MkvComponent for calls that need it.
 */
package com.selvolix.mkv_wrappers;

import com.selvolix.mkv.MkvComponent;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface IMkvComponent {
	String getName();

	String getType();

	String getHost();

	String getHostName();

	int getPort();

	String getUserName();

	String getAPIVersion();

	String getApplicationVersion();

	MkvComponent asMkvComponent();
}
