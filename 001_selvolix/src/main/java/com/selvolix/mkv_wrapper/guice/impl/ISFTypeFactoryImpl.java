/*
 * Implements IMkvTypeFactory, which declares no methods, and adds no members.
 */
package com.selvolix.mkv_wrapper.guice.impl;

import com.selvolix.mkv_wrappers.factory.IMkvTypeFactory;

public class ISFTypeFactoryImpl implements IMkvTypeFactory {
}
