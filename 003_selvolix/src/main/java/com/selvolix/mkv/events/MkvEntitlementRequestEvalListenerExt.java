/*
 * Extends MkvEntitlementRequestEvalListener with onRequestEvaluatedExt, which receives the
 * evaluated request, its permission result and an IMkvEntitlementResultInfo carrying further
 * detail on that result.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.IMkvEntitlementResultInfo;
import com.selvolix.mkv.MkvEntitlementRequest;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvEntitlementRequestEvalListenerExt extends MkvEntitlementRequestEvalListener {
    void onRequestEvaluatedExt(MkvEntitlementRequest r, MkvEntitlementPermission result, IMkvEntitlementResultInfo resultInfo);
}
