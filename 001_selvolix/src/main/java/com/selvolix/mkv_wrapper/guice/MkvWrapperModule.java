/*
 * Guice module that binds each mkv_wrappers interface to one implementation class, all in
 * singleton scope, so every injection point asking for an interface shares one instance per
 * injector. The ModuleImports value names the module declared with group "mkv" and name "mkv",
 * which is MkvProviderModule here, supplying the raw Mkv, MkvProperties and MkvLogManager
 * bindings. Guice rejects a second binding of the same key, so another module that also binds one
 * of these interfaces makes injector creation fail.
 */
package com.selvolix.mkv_wrapper.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.selvolix.isf.modules.annotation.ModuleImports;
import com.selvolix.isf.modules.annotation.ModuleInfo;
import com.selvolix.mkv_wrapper.guice.impl.ISFChainFactoryImpl;
import com.selvolix.mkv_wrapper.guice.impl.ISFFunctionFactoryImpl;
import com.selvolix.mkv_wrapper.guice.impl.ISFRecordFactoryImpl;
import com.selvolix.mkv_wrapper.guice.impl.ISFTypeFactoryImpl;
import com.selvolix.mkv_wrappers.ILegacyMkvLogManager;
import com.selvolix.mkv_wrappers.IMkv;
import com.selvolix.mkv_wrappers.IMkvEntitlementManager;
import com.selvolix.mkv_wrappers.IMkvLicenseManager;
import com.selvolix.mkv_wrappers.IMkvMQManager;
import com.selvolix.mkv_wrappers.IMkvPlatform;
import com.selvolix.mkv_wrappers.IMkvProperties;
import com.selvolix.mkv_wrappers.IMkvPublishManager;
import com.selvolix.mkv_wrappers.IMkvSubscribeManager;
import com.selvolix.mkv_wrappers.IMkvSupplyFactory;
import com.selvolix.mkv_wrappers.factory.IMkvChainFactory;
import com.selvolix.mkv_wrappers.factory.IMkvEntitlementsFactory;
import com.selvolix.mkv_wrappers.factory.IMkvFactory;
import com.selvolix.mkv_wrappers.factory.IMkvFunctionFactory;
import com.selvolix.mkv_wrappers.factory.IMkvRecordFactory;
import com.selvolix.mkv_wrappers.factory.IMkvSubscribeProxyFactory;
import com.selvolix.mkv_wrappers.factory.IMkvTypeFactory;
import com.selvolix.mkv_wrappers.factory.impl.MkvEntitlementFactoryImpl;
import com.selvolix.mkv_wrappers.factory.impl.MkvFactoryImpl;
import com.selvolix.mkv_wrappers.factory.impl.MkvSubscribeProxyFactoryImpl;
import com.selvolix.mkv_wrappers.impl.LegacyMkvLogManagerImpl;
import com.selvolix.mkv_wrappers.impl.MkvImpl;
import com.selvolix.mkv_wrappers.impl.MkvPublishManagerImpl;
import com.selvolix.mkv_wrappers.impl.MkvSupplyFactoryImpl;
import com.selvolix.mkv_wrappers.impl.MkvEntitlementManagerImpl;
import com.selvolix.mkv_wrappers.impl.MkvLicenseManagerImpl;
import com.selvolix.mkv_wrappers.impl.MkvMQManagerImpl;
import com.selvolix.mkv_wrappers.impl.MkvPlatformImpl;
import com.selvolix.mkv_wrappers.impl.MkvPropertiesImpl;
import com.selvolix.mkv_wrappers.impl.MkvSubscribeManagerImpl;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@ModuleInfo(group = "isf.bus", name = "mkv_wrappers")
@ModuleImports(modules = "mkv:mkv")
@Keep
@KeepPublicClassMemberNames
public class MkvWrapperModule extends AbstractModule {

	@Override
	protected void configure() {
		// IMkv resolves to MkvImpl. DynamicMkvImpl, which looks up Mkv.getInstance() on every
		// call, is not bound in this module, so using it means changing this target.
		bind(IMkv.class).to(MkvImpl.class).in(Scopes.SINGLETON);
		// Singleton scope is per injector: two injectors built from this module hold separate
		// instances of each implementation.
		bind(IMkvFactory.class).to(MkvFactoryImpl.class).in(Scopes.SINGLETON);
		bind(IMkvProperties.class).to(MkvPropertiesImpl.class).in(Scopes.SINGLETON);
		bind(IMkvMQManager.class).to(MkvMQManagerImpl.class).in(Scopes.SINGLETON);
		bind(IMkvPublishManager.class).to(MkvPublishManagerImpl.class).in(Scopes.SINGLETON);
		bind(IMkvPlatform.class).to(MkvPlatformImpl.class).in(Scopes.SINGLETON);
		bind(IMkvSubscribeManager.class).to(MkvSubscribeManagerImpl.class).in(Scopes.SINGLETON);
		bind(IMkvLicenseManager.class).to(MkvLicenseManagerImpl.class).in(Scopes.SINGLETON);
		bind(IMkvEntitlementManager.class).to(MkvEntitlementManagerImpl.class).in(Scopes.SINGLETON);
		// Only the legacy wrapper interface is bound here; the raw MkvLogManager it could wrap is
		// bound in MkvProviderModule.
		bind(ILegacyMkvLogManager.class).to(LegacyMkvLogManagerImpl.class).in(Scopes.SINGLETON);
		bind(IMkvSupplyFactory.class).to(MkvSupplyFactoryImpl.class).in(Scopes.SINGLETON);
		bind(IMkvSubscribeProxyFactory.class).to(MkvSubscribeProxyFactoryImpl.class).in(Scopes.SINGLETON);
		bind(IMkvEntitlementsFactory.class).to(MkvEntitlementFactoryImpl.class).in(Scopes.SINGLETON);
		// The type, record, chain and function factories bind to ISF classes from the guice.impl
		// package, while the other factories bind to mkv_wrappers implementation classes.
		bind(IMkvTypeFactory.class).to(ISFTypeFactoryImpl.class).in(Scopes.SINGLETON);
		bind(IMkvRecordFactory.class).to(ISFRecordFactoryImpl.class).in(Scopes.SINGLETON);
		bind(IMkvChainFactory.class).to(ISFChainFactoryImpl.class).in(Scopes.SINGLETON);
		bind(IMkvFunctionFactory.class).to(ISFFunctionFactoryImpl.class).in(Scopes.SINGLETON);
	}

}
