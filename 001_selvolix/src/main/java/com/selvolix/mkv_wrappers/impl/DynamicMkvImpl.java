/*
 * IMkv implementation with no fields that looks up Mkv.getInstance() on every call, so it reflects
 * whatever instance exists at that moment. Each getter that needs the instance throws
 * IllegalStateException when the lookup returns null. Each manager it reads is wrapped in a new
 * wrapper object per call, or returned as null when the manager itself is null. start, stop and
 * setComponentType call static Mkv methods and need no instance, while isValid reports whether a
 * lookup currently succeeds.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvEntitlementManager;
import com.selvolix.mkv.MkvLicenseManager;
import com.selvolix.mkv.MkvPlatform;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvSubscribeManager;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.messagequeue.MkvMQManager;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.mkv_wrappers.ILegacyMkvLogManager;
import com.selvolix.mkv_wrappers.IMkv;
import com.selvolix.mkv_wrappers.IMkvCustomStatsManager;
import com.selvolix.mkv_wrappers.IMkvEntitlementManager;
import com.selvolix.mkv_wrappers.IMkvLicenseManager;
import com.selvolix.mkv_wrappers.IMkvMQManager;
import com.selvolix.mkv_wrappers.IMkvPlatform;
import com.selvolix.mkv_wrappers.IMkvProperties;
import com.selvolix.mkv_wrappers.IMkvPublishManager;
import com.selvolix.mkv_wrappers.IMkvSubscribeManager;
import com.selvolix.mkv_wrappers.IMkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class DynamicMkvImpl implements IMkv {

	public DynamicMkvImpl() {
	}

	@Override
	public IMkvProperties getProperties() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		// A new wrapper is created on every call, so two calls never return the same object.
		return new MkvPropertiesImpl(mkv.getProperties());
	}

	@Override
	public IMkvSupplyFactory getSupplyFactory() {
		// Needs no Mkv instance, so it works even when the lookup would return null.
		return new MkvSupplyFactoryImpl();
	}

	@Override
	public IMkvMQManager getMQManager() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		MkvMQManager mng = mkv.getMQManager();
		// A null manager passes through as null instead of being wrapped; the publish, platform,
		// subscribe, license and entitlement getters follow the same pattern.
		return mng != null ? new MkvMQManagerImpl(mng) : null;
	}

	@Override
	public IMkvPublishManager getPublishManager() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		MkvPublishManager mng = mkv.getPublishManager();
		return mng != null ? new MkvPublishManagerImpl(mng) : null;
	}

	@Override
	public void stop() {
		Mkv.stop();
	}

	@Override
	public IMkvPlatform getPlatform() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		MkvPlatform plat = mkv.getPlatform();
		return plat != null ? new MkvPlatformImpl(plat) : null;
	}

	@Override
	public void start() throws MkvException {
		Mkv.start();
	}

	@Override
	public void start(MkvQoS qos) throws MkvException {
		Mkv.start(qos);
	}

	@Override
	public void setComponentType(String typeKey) {
		Mkv.setComponentType(typeKey);
	}

	@Override
	public IMkvSubscribeManager getSubscribeManager() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		MkvSubscribeManager mng = mkv.getSubscribeManager();
		return mng != null ? new MkvSubscribeManagerImpl(mng) : null;
	}

	/**
	 * Single lookup point used by every instance-based method; a subclass in the same package can
	 * override it to supply another instance.
	 */
	Mkv getMkvInstance() {
		return Mkv.getInstance();
	}

	@Override
	public String getApplicationVersion() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		return mkv.getApplicationVersion();
	}

	@Override
	public IMkvLicenseManager getLicenseManager() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		MkvLicenseManager mng = mkv.getLicenseManager();
		return mng != null ? new MkvLicenseManagerImpl(mng) : null;
	}

	@Override
	public IMkvEntitlementManager getEntitlementManager() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		MkvEntitlementManager mng = mkv.getEntitlementManager();
		return mng != null ? new MkvEntitlementManagerImpl(mng) : null;
	}

	@Override
	public boolean isValid() {
		// Both a null result and an IllegalStateException from the lookup count as invalid here,
		// whereas the getters let that exception propagate.
		try {
			Mkv mkv = getMkvInstance();
			return mkv != null ? true : false;
		} catch (IllegalStateException ise) {
			return false;
		}
	}

	@Override
	public IMkvCustomStatsManager getCustomStatsManager() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		return new MkvCustomStatsManagerImpl(mkv.getCustomStatsManager());
	}

	@Override
	public String getLastRegistrationDaemonName() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		return mkv.getLastRegistrationDaemon();
	}

	@Override
	public String getLastRegistrationDaemonSource() {
		// Prefixes the daemon name with "__SYSTEM_": a name "d1" gives "__SYSTEM_d1", and a null
		// name gives "__SYSTEM_null" because StringBuilder appends null as text. A missing
		// instance still throws through getLastRegistrationDaemonName.
		return new StringBuilder("__SYSTEM_").append(getLastRegistrationDaemonName()).toString();
	}

	@Override
	public ILegacyMkvLogManager getLegacyLogManager() {
		Mkv mkv = getMkvInstance();
		if (mkv == null)
			throw new IllegalStateException();
		return new LegacyMkvLogManagerImpl(mkv.getLogManager());
	}

}
