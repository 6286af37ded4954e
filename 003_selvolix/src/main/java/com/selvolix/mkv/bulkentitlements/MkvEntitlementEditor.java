package com.selvolix.mkv.bulkentitlements;

/**
 * Every method takes feature first, then resource.
 */
public interface MkvEntitlementEditor {
	void addAllow(String feature, String resource);

	void addDeny(String feature, String resource);

	void addProfile2(String feature, String resource);

	void removeAllow(String feature, String resource);

	void removeDeny(String feature, String resource);

	void removeProfile2(String feature, String resource);
}
