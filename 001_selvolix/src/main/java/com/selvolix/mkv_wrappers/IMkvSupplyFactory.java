/*
 * Declares no methods; IMkv.getSupplyFactory returns it, and MkvSupplyFactoryImpl implements it.
 */
package com.selvolix.mkv_wrappers;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface IMkvSupplyFactory {
}
