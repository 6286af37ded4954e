/*
 * Guice module that makes the static Mkv instance, and objects derived from it, injectable. An
 * anonymous provider supplies Mkv from Mkv.getInstance(). Two more providers inject Mkv to supply
 * MkvProperties and MkvLogManager, and a third injects MkvProperties to supply the @MkvOriginator
 * String. Resolving that String therefore runs Mkv, then properties, then component name. Every
 * binding is a singleton, so each getter runs at most once per injector.
 */
package com.selvolix.mkv_wrapper.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.selvolix.isf.modules.annotation.ModuleInfo;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLogManager;
import com.selvolix.mkv.MkvProperties;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@ModuleInfo(group = "mkv", name = "mkv")
@Keep
@KeepPublicClassMemberNames
public class MkvProviderModule extends AbstractModule {

	/**
	 * Declared as a raw Provider, so get() returns Object and the binding in configure needs a raw
	 * Class cast; the typed getter holds the real call.
	 */
	static class MkvLogManagerProvider implements Provider {

		private final Mkv mkv;

		@Inject
		public MkvLogManagerProvider(Mkv mkv) {
			this.mkv = mkv;
		}

		public MkvLogManager getLogManager() {
			return mkv.getLogManager();
		}

		@Override
		public Object get() {
			return getLogManager();
		}
	}

	static class MkvComponentNameProvider implements Provider {

		private final MkvProperties properties;

		@Inject
		public MkvComponentNameProvider(MkvProperties properties) {
			this.properties = properties;
		}

		public String getComponentName() {
			return properties.getComponentName();
		}

		@Override
		public Object get() {
			return getComponentName();
		}

	}

	static class MkvPropertiesProvider implements Provider {

		private final Mkv mkv;

		@Inject
		public MkvPropertiesProvider(Mkv mkv) {
			this.mkv = mkv;
		}

		public MkvProperties getProperties() {
			return mkv.getProperties();
		}

		@Override
		public Object get() {
			return getProperties();
		}

	}

	@Override
	protected void configure() {
		// The anonymous provider calls Mkv.getInstance() only when Guice first needs Mkv, not
		// while configure runs.
		bind(Mkv.class).toProvider(new Provider() {

			public Mkv getMkv() {
				return Mkv.getInstance();
			}

			@Override
			public Object get() {
				return getMkv();
			}
		}).in(Scopes.SINGLETON);
		bind(MkvProperties.class).toProvider((Class) MkvPropertiesProvider.class).in(Scopes.SINGLETON);
		bind(MkvLogManager.class).toProvider((Class) MkvLogManagerProvider.class).in(Scopes.SINGLETON);
		bind(String.class).annotatedWith(MkvOriginator.class).toProvider((Class) MkvComponentNameProvider.class).in(Scopes.SINGLETON);
	}
}
