package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.List;

/**
 * Defines a single request to be fulfilled by the bulk entitlement
 * service. 
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvBulkEntitlementRequest {
	
	/**
	 * The entitlement namespace for this query.
	 * @return	The entitlement namespace.
	 */
	public String getEntitlementNamespace();

	/**
	 * The user name of the user for whom to evaluate entitlements. 
	 * @return	The user name.
	 */
	public String getUser();
	 
	/**
	 * Add an additional feature to evaluate.
	 * <p>The same resource may receive one callback to
	 * {@link IMkvBulkEntitlementRequestListener#onResourceEvaluated(IMkvBulkEntitlementRequest, String, String, MkvEntitlementEngine.MkvSingleEntitlementResult)}
	 * per feature.
	 * @param feature	The feature to evaluate
	 * @return	<code>this</code> to allow for method chaining
	 */
	public IMkvBulkEntitlementRequest addFeature(String feature);
	
	/**
	 * Returns the list of features currently represented in this
	 * query.
	 * @return A list of feature strings.
	 */
	public List<String> getFeatures();
	
}
