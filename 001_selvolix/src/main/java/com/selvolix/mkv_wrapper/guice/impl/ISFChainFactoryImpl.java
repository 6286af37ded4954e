/*
 * Implements IMkvChainFactory, which declares no methods, and adds no members.
 */
package com.selvolix.mkv_wrapper.guice.impl;

import com.selvolix.mkv_wrappers.factory.IMkvChainFactory;

public class ISFChainFactoryImpl implements IMkvChainFactory {
}
