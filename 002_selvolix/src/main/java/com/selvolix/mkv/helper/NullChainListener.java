/*
 * Implements MkvChainListener with an onSupply that ignores every call, so passing it gives no
 * reaction to chain updates.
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

	public void onSupply(MkvChain chain, String record, int pos,
			MkvChainAction action) {
	}

}
