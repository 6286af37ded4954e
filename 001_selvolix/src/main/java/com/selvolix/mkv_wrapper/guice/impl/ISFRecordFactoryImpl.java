/*
 * Implements IMkvRecordFactory, which declares no methods, and adds no members.
 */
package com.selvolix.mkv_wrapper.guice.impl;

import com.selvolix.mkv_wrappers.factory.IMkvRecordFactory;

public class ISFRecordFactoryImpl implements IMkvRecordFactory {
}
