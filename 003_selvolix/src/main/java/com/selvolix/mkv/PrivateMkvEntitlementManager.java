/*
 * Public static bridge that stores and reads entries in a MkvEntitlementManager's query cache by
 * delegating to its storeResult and lookupResult methods. Each entry is keyed by namespace, user
 * name, resource and feature.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.bulkentitlements.MkvEntitlementEngine;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvEntitlementManager {

    public static void addResultInQueryCache(MkvEntitlementManager manager, String namespace,
            String userName, String resource, String feature,
            MkvEntitlementEngine.MkvSingleEntitlementResult result) {
        manager.storeResult(namespace, userName, resource, feature, result);
    }

    public static MkvEntitlementPermission getResultInQueryCache(MkvEntitlementManager manager, String namespace,
            String userName, String resource, String feature) {
        // A lookup needs the same four keys that were given when the result was stored.
        return manager.lookupResult(namespace, userName, resource, feature);
    }
}
