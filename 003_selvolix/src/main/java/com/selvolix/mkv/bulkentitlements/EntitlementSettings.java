package com.selvolix.mkv.bulkentitlements;

/**
 * Settings of the entitlement engine.
 */
final class EntitlementSettings {

	private EntitlementSettings() {
	}

	/**
	 * The query cache is always used.
	 */
	static boolean isQueryCacheDisabled() {
		return false;
	}
}
