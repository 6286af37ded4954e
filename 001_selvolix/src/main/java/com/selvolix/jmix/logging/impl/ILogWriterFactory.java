/*
 * Declares no methods; LogWriterFactoryImpl is its implementation.
 */
package com.selvolix.jmix.logging.impl;

public interface ILogWriterFactory {
}
