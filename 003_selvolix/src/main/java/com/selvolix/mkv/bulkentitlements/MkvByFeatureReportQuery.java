/*
 * Captures one by-feature report request: the namespace, optional user and feature filters, the
 * quality-of-service settings and the listener. It adds a unique id, a creation timestamp and a
 * new report object built for the namespace.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvByFeatureReportQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the parameters and state of a single
 * by-feature report query.
 */
@Keep
@KeepPublicClassMembers
public class MkvByFeatureReportQuery {
	final String namespace;
	final String user;
	final String feature;
	final long id;
	final ByFeatureReportImpl namespaceCache;
	final MkvByFeatureReportQoS qos;
	final IMkvByFeatureEntitlementReportListener listener;
	long createdTime;
	
	/**
	 * Shared by all queries; getAndIncrement hands out 0, 1, 2 and so on, and stays distinct even
	 * across threads.
	 */
	static AtomicLong idCounter = new AtomicLong(0);
	
	MkvByFeatureReportQuery(String namespace, String user, String feature, MkvByFeatureReportQoS qos,
			IMkvByFeatureEntitlementReportListener listener) {
		this.namespace = namespace;
		this.user = user;
		this.feature = feature;
		this.qos = qos;
		
		this.id = idCounter.getAndIncrement();
		
	   	// The report object built for this namespace
        this.namespaceCache = new ByFeatureReportImpl(namespace);
		
		this.listener = listener;
		this.createdTime = System.currentTimeMillis();
	}
	
    @Override
    public String toString() {
    	// A null user or feature prints as <all>, so a query with a null user and feature F reads
    	// User {<all>} Feature {F}.
    	return new	StringBuilder()
    		.append("Report id {").append(id).append("} ")
    		.append("Namespace {").append(namespace).append("} ")
    		.append("User {").append(user == null ? "<all>" : user).append("} ")
    		.append("Feature {").append(feature == null ? "<all>" : feature).append("}")
    		.toString();
    }
}
