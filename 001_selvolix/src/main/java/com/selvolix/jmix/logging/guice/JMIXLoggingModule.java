/*
 * Guice module that binds the logging, log-threshold and statistics interfaces to their
 * implementations, each in singleton scope. The ModuleInfo annotation registers it as the logging
 * module of group isf.bus. ModuleImports declares that it needs the mkv and mkv_wrappers modules.
 */
package com.selvolix.jmix.logging.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.selvolix.isf.modules.annotation.ModuleImports;
import com.selvolix.isf.modules.annotation.ModuleInfo;
import com.selvolix.jmix.logging.DefaultLogFactory;
import com.selvolix.jmix.logging.ILogFactory;
import com.selvolix.jmix.logging.impl.ILog4JPropertiesConfigurator;
import com.selvolix.jmix.logging.impl.ILogThresholdProperty;
import com.selvolix.jmix.logging.impl.ILogWriterFactory;
import com.selvolix.jmix.logging.impl.Log4JPropertiesConfiguratorImpl;
import com.selvolix.jmix.logging.impl.LogThresholdPropertyImpl;
import com.selvolix.jmix.logging.impl.LogWriterFactoryImpl;
import com.selvolix.jmix.logging.statistics.EventBasedStatisticsManager;
import com.selvolix.jmix.logging.statistics.EventBasedStatisticsManagerFactory;
import com.selvolix.jmix.logging.statistics.IEventBasedStatisticsManager;
import com.selvolix.jmix.logging.statistics.IEventBasedStatisticsManagerFactory;
import com.selvolix.jmix.logging.statistics.IStatisticsManager;
import com.selvolix.jmix.logging.statistics.IStatisticsManagerFactory;
import com.selvolix.jmix.logging.statistics.SimpleStatisticsManager;
import com.selvolix.jmix.logging.statistics.SimpleStatisticsManagerFactory;
import com.selvolix.jmix.logging.statistics.StatisticsManager;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@ModuleInfo(group = "isf.bus", name = "logging")
@ModuleImports(modules = { "mkv:mkv", "isf.bus:mkv_wrappers" })
@Keep
@KeepPublicClassMemberNames
public class JMIXLoggingModule extends AbstractModule {

    @Override
    protected void configure() {
	// Each binding is singleton-scoped, so every injection point for the same key within one
	// injector receives the same instance.
	bind(ILogThresholdProperty.class).to(LogThresholdPropertyImpl.class)
		.in(Scopes.SINGLETON);
	bind(ILog4JPropertiesConfigurator.class).to(
		Log4JPropertiesConfiguratorImpl.class).in(Scopes.SINGLETON);
	bind(ILogWriterFactory.class).to(LogWriterFactoryImpl.class)
		.in(Scopes.SINGLETON);
	bind(ILogFactory.class).to(DefaultLogFactory.class).in(
		Scopes.SINGLETON);

	bind(IStatisticsManagerFactory.class).to(
		SimpleStatisticsManagerFactory.class).in(Scopes.SINGLETON);
	bind(StatisticsManager.class).to(SimpleStatisticsManager.class).in(
		Scopes.SINGLETON);
	// IStatisticsManager is bound twice, once under the Simple annotation and once under
	// EventBased. An injection point must carry one of these annotations to choose an
	// implementation, because no unannotated IStatisticsManager binding exists here.
	bind(IStatisticsManager.class).annotatedWith(Simple.class).to(
		SimpleStatisticsManager.class).in(Scopes.SINGLETON);

	bind(IEventBasedStatisticsManagerFactory.class).to(
		EventBasedStatisticsManagerFactory.class).in(Scopes.SINGLETON);
	bind(IEventBasedStatisticsManager.class).to(
		EventBasedStatisticsManager.class).in(Scopes.SINGLETON);
	bind(IStatisticsManager.class).annotatedWith(EventBased.class).to(
		EventBasedStatisticsManager.class).in(Scopes.SINGLETON);
    }
}
