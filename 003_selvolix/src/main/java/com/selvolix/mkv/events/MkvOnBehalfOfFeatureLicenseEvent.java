/*
 * Read-only view of a feature license event: the feature name and the int returned by getAcquired.
 */
package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfFeatureLicenseEvent {
    String getFeature();
    int getAcquired();
}
