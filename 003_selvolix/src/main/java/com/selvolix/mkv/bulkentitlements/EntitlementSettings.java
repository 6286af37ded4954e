package com.selvolix.mkv.bulkentitlements;

/**
 * Settings of the entitlement engine, read from system properties.
 */
final class EntitlementSettings {

	private EntitlementSettings() {
	}

	/**
	 * True when the system property eslib.querycache.disabled is "true".
	 */
	static boolean isQueryCacheDisabled() {
		return Boolean.getBoolean("eslib.querycache.disabled");
	}
}
