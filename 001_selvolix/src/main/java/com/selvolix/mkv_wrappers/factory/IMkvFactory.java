/*
 * Declares no methods; MkvFactoryImpl implements it.
 */
package com.selvolix.mkv_wrappers.factory;

public interface IMkvFactory {
}
