/*
 * Implements IMkvFunctionFactory, which declares no methods, and adds no members.
 */
package com.selvolix.mkv_wrapper.guice.impl;

import com.selvolix.mkv_wrappers.factory.IMkvFunctionFactory;

public class ISFFunctionFactoryImpl implements IMkvFunctionFactory {
}
