package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.PlatformConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a single request for user/feature evaluation.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvBulkEntitlementRequest implements IMkvBulkEntitlementRequest {

	private String entitlementNamespace;
	private String user;
	private List<String> features;

	/**
	 * Constructor taking the minimum criteria for a given 
	 * evaluation query.
	 * <p>A query will generate calls to {@link IMkvBulkEntitlementRequestListener#onResourceEvaluated(IMkvBulkEntitlementRequest, String, String, MkvEntitlementEngine.MkvSingleEntitlementResult)}
	 * once for every test combination in the query request.
	 * @param namespace	The namespace in which evaluation resides.
	 * @param user The name of the user for whom to evaluate entitlements. 
	 * @param feature	An initial feature to evaluate.
	 */
	public MkvBulkEntitlementRequest(String namespace, String user, String feature) {
		this.entitlementNamespace = namespace;
		this.user = user;

		// The first feature is stored as given, even when null.
		features = new ArrayList<String>();
		features.add(feature);
	}
	
	/**
	 * Constructor taking the minimum criteria for a given 
	 * evaluation query.
	 * <p>A query will generate calls to {@link IMkvBulkEntitlementRequestListener#onResourceEvaluated(IMkvBulkEntitlementRequest, String, String, MkvEntitlementEngine.MkvSingleEntitlementResult)}
	 * once for every test combination in the query request.
	 * @param namespace	The namespace in which evaluation resides.
	 * @param user The name of the user for whom to evaluate entitlements. 
	 */
	public MkvBulkEntitlementRequest(String namespace, String user) {
		this.entitlementNamespace = namespace;
		this.user = user;

		features = new ArrayList<String>();
	}
	
	/* (non-Javadoc)
	 * @see com.selvolix.mkv.bulkentitlements.IMkvBulkEntitlementRequest#addFeature(java.lang.String)
	 */
	@Override
	public IMkvBulkEntitlementRequest addFeature(String feature) {
		// No duplicate check: adding "a", "b", "a" leaves a list of three entries, and listeners
		// get results for each.
		features.add(feature);
		// Returns the same object, typed as the interface, e.g. new MkvBulkEntitlementRequest(ns,
		// u).addFeature("a").addFeature("b") leaves features [a, b].
		return this;
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.bulkentitlements.IMkvBulkEntitlementRequest#getEntitlementNamespace()
	 */
	@Override
	public String getEntitlementNamespace() {
		return entitlementNamespace;
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.bulkentitlements.IMkvBulkEntitlementRequest#getUser()
	 */
	@Override
	public String getUser() {
		return user;
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.bulkentitlements.IMkvBulkEntitlementRequest#getFeatures()
	 */
	@Override
	public List<String> getFeatures() {
		// Returns the live list, not a copy, so callers' changes alter this request. It is an
		// unsynchronized ArrayList, so adding features while another thread reads them needs
		// outside locking.
		return features;
	}
  
    /**
     * A standard method to return the request in readable format.
     * @return Namespace: ..., User: ..., Features: ...
     */
	@Override
	public String toString() {
		return "Namespace: " + entitlementNamespace + ", User: " + user + ", Features: " + PlatformConnection.join(features);
    }
}
