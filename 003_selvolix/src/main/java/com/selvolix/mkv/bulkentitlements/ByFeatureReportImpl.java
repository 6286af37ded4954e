/*
 * Per-namespace by-feature report that maps each user name to that user's report. Entries are
 * created on first use and can be reached by lookup or by iteration in HashMap order, which is
 * unspecified.
 */
package com.selvolix.mkv.bulkentitlements;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ByFeatureReportImpl implements IMkvByFeatureReport {
	final String namespace;
	final Map<String, IMkvByFeatureUserReport> userReports;
	
	ByFeatureReportImpl(String namespace) {
		this.namespace = namespace;
		this.userReports = new HashMap<String, IMkvByFeatureUserReport>();
	}

	public String getNamespace() {
		return namespace;
	}

	public IMkvByFeatureUserReport getReport(String userName) {
		return userReports.get(userName);
	}

	public Iterator<IMkvByFeatureUserReport> iterator() {
		return userReports.values().iterator();
	}
	
	ByFeatureUserReport getOrCreateUserReport(String userName) {
		// The cast assumes every stored value is a ByFeatureUserReport, as the entries added here
		// are.
		ByFeatureUserReport userReport = (ByFeatureUserReport) userReports.get(userName);
		if (userReport == null) {
			userReports.put(userName, userReport = new ByFeatureUserReport(userName));
		}
		return userReport;
	}
}
