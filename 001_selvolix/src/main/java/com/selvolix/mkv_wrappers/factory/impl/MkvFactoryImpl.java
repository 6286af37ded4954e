/*
 * Implements IMkvFactory, which declares no methods, and adds no members.
 */
package com.selvolix.mkv_wrappers.factory.impl;

import com.selvolix.mkv_wrappers.factory.IMkvFactory;

public class MkvFactoryImpl implements IMkvFactory {
}
