/*
 * Receives feature license outcomes. onAcquired and onFailed take the license event, with onFailed
 * also carrying an error enum and a message, while onLost takes a collection of feature names.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvOnBehalfOfFeatureLicenseError;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Collection;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfFeatureLicenseListener {
    void onAcquired(MkvOnBehalfOfFeatureLicenseEvent event);
    void onFailed(MkvOnBehalfOfFeatureLicenseEvent event, MkvOnBehalfOfFeatureLicenseError error, String message);
    void onLost(Collection<String> features);
}
