package com.selvolix.mkv.bulkentitlements;

/**
 * Links and unlinks by name: Allow is user to group, Deny is user to profile and Profile2 is
 * group to profile.
 */
public interface MkvEntitlementEditor {
	void addAllow(String userName, String groupName);

	void addDeny(String userName, String profileName);

	void addProfile2(String groupName, String profileName);

	void removeAllow(String userName, String groupName);

	void removeDeny(String userName, String profileName);

	void removeProfile2(String groupName, String profileName);
}
