package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.List;

/**
 * Details of an entitlement match result: the rule IDs that apply and the reason bit field.
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvEntitlementResultInfo {

    List<String> getRuleIds();

    int getReasonMask();
}
