/*
 * Declares the surface of the entitlement library: setup and lifecycle, the namespace registry,
 * single, bulk and by-feature report queries, listener registration and evaluation statistics.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvByFeatureReportQoS;
import com.selvolix.mkv.MkvCustomStatsTable;
import com.selvolix.mkv.events.MkvFunctionListener;

import java.util.Collection;

public interface MkvESLibApi {
	
	public void setLogLevel(int numThreads);

	public void setParameter(String entSource, int queryTimeout);

	public void addStatusListener(IMkvESLibStatusListener listener);

	public void addNamespaceListener(IMkvESNamespaceAvailabilityListener listener);

	public void removeNamespaceListener(IMkvESNamespaceAvailabilityListener listener);

	public void start(String name);

	public void registerFunction(String externalSource, MkvFunctionListener function);

	public String getId();

	/**
	 * Maps an external source to the name under which its function is published; the bulk task
	 * looks the function up by that name.
	 */
	public String getFunctionName(String externalSource);

	public MkvEntitlementEngine.MkvSingleEntitlementResult queryEntitlement(String entitlementNamespace, String user,
			String resource, String feature);

	public MkvBulkEntitlementQuery queryBulk(IMkvBulkEntitlementRequest bulkRequest, IMkvBulkEntitlementResourceStreamFactory resourceStreamService, String resourceFilter, IMkvBulkEntitlementRequestListener listener);

	public void registerResourceStreamFactory(String namespace, IMkvBulkEntitlementResourceStreamFactory factory);

	public MkvByFeatureReportQuery queryByFeatureReport(String namespace, String user, String feature, MkvByFeatureReportQoS qos, IMkvByFeatureEntitlementReportListener listener);

	public boolean isReady();

	/**
	 * The bulk and report tasks treat a null or empty result as meaning the namespace is evaluated
	 * locally.
	 */
	public String getExternalSource(String namespace);

	public boolean isNamespaceRegistered(String namespace);

	public void setStatsTable(MkvCustomStatsTable statsTable);

	public double getAvgEvalTime();

	public double getMaxEvalTime();

	public double getAvgQueryTime();

	public int getActiveQueries();

	public int getQueueSize();

	public void startService();

	public void stopService();

	public boolean isRunning();

	public MkvNamespace getNamespace(String name);

	public MkvNamespace getOrCreateNamespace(String name);

	public Collection<MkvNamespace> getAllNamespaces();
	
	public void putNamespace(MkvNamespace ns);
	
}
