/*
 * Implements the method-free IMkvSupplyFactory with no fields, so its default constructor is all
 * that builds it.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv_wrappers.IMkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvSupplyFactoryImpl implements IMkvSupplyFactory {
}
