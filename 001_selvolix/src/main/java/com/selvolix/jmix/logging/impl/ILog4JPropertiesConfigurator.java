/*
 * Declares no methods; Log4JPropertiesConfiguratorImpl implements it.
 */
package com.selvolix.jmix.logging.impl;

public interface ILog4JPropertiesConfigurator {
}
