/*
 * Implements IMkvSubscribeProxyFactory, which declares no methods, and adds no members.
 */
package com.selvolix.mkv_wrappers.factory.impl;

import com.selvolix.mkv_wrappers.factory.IMkvSubscribeProxyFactory;

public class MkvSubscribeProxyFactoryImpl implements IMkvSubscribeProxyFactory {
}
