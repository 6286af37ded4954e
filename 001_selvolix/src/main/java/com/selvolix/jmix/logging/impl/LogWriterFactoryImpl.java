/*
 * Has no members; implements ILogWriterFactory, which declares none.
 */
package com.selvolix.jmix.logging.impl;

public class LogWriterFactoryImpl implements ILogWriterFactory {
}
