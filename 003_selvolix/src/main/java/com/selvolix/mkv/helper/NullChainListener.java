/*
 * An MkvChainListener whose onSupply does nothing, so it can be registered wherever a chain
 * listener is needed without reacting to chain events.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
final class NullChainListener implements MkvChainListener {
  @Override
  public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action) {}
}
