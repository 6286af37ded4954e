/*
 * Has no members; implements ILog4JPropertiesConfigurator, which declares none.
 */
package com.selvolix.jmix.logging.impl;

public class Log4JPropertiesConfiguratorImpl implements ILog4JPropertiesConfigurator {
}
