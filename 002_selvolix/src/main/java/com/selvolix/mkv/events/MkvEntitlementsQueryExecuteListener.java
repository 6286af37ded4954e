package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvEntitlements;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * A listener for receiving query results.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvEntitlementsQueryExecuteListener extends EventListener {

	/**
	 * Callback called to receive query results. 
	 * 
	 * Delivery of <code>MkvEntitlementsQueryExecuteListener.onQueryExecuted</code> event happens 
	 * asynchronously, that is in a thread in which <code>MkvEntitlements.Query.execute</code> method
	 * is called.
	 * 
	 * @param mkveq			query that was submitted for execution.
	 * @param perm			query's result.
	 * @param eqresultits	entitlement query results iterator.
	 */
	void onQueryExecuted(MkvEntitlements.Query mkveq, MkvEntitlementPermission perm, MkvEntitlements.EntitlementsIterator eqresultits);

}
