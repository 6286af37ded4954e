/*
 * Single entry point to the Mkv engine: start and stop run it, and one getter per manager hands
 * out its wrapper interface, such as IMkvPublishManager for looking up functions by name.
 */
package com.selvolix.mkv_wrappers;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Facade over the Mkv engine and its managers.
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkv {
	IMkvProperties getProperties();

	IMkvSupplyFactory getSupplyFactory();

	IMkvMQManager getMQManager();

	IMkvPublishManager getPublishManager();

	IMkvPlatform getPlatform();

	IMkvSubscribeManager getSubscribeManager();

	IMkvLicenseManager getLicenseManager();

	IMkvEntitlementManager getEntitlementManager();

	IMkvCustomStatsManager getCustomStatsManager();

	ILegacyMkvLogManager getLegacyLogManager();

	void start() throws MkvException;

	/**
	 * Overload of start that takes an MkvQoS; both forms declare MkvException.
	 */
	void start(MkvQoS qos) throws MkvException;

	void stop();

	void setComponentType(String typeKey);

	String getApplicationVersion();

	boolean isValid();

	String getLastRegistrationDaemonName();

	String getLastRegistrationDaemonSource();
}
