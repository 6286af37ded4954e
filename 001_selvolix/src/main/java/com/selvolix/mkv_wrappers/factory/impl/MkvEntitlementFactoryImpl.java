/*
 * Implements IMkvEntitlementsFactory, which declares no methods, and adds no members.
 */
package com.selvolix.mkv_wrappers.factory.impl;

import com.selvolix.mkv_wrappers.factory.IMkvEntitlementsFactory;

public class MkvEntitlementFactoryImpl implements IMkvEntitlementsFactory {
}
