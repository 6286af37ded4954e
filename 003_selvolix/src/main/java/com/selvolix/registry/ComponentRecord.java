/*
 * Copies one registry component entry, already split by RecordParser into a map from field name to
 * text, into public fields. Text values are kept as given, and the numeric ones are converted to
 * int. The fields stay public and mutable after construction.
 */
package com.selvolix.registry;

import java.io.IOException;

/**
 * The component information retrieved from Registry
 */
public class ComponentRecord {

	public String component;
	public int userId;
	public String host;
	public String hostName;
	public int port;
	public String status;
	public String type;
	public String version;
	public String startTime;
	public String startDate;
	public String applicationVersion;
	public String registrationServer;
	public int routing;
	public int pid;
	public String config;
	public String pubKey;
	public String hwInfo;
	public String services;
	public int external;
	public String userName;
	public String daemon;
	public int regMask;
	public String bridge;

    /**
     * Each lookup uses the wire key named in its call. An absent key yields an empty string, -1
     * for the user id, port and process id, or 0 for routing, external and the mask, so an absent
     * field cannot be told apart from one sent with that value. A numeric field that is present
     * but not a decimal integer makes the Integer constructor throw NumberFormatException out of
     * this constructor.
     */
    public ComponentRecord(RecordParser rec) throws IOException {
    	component           = rec.getStringOrDefault("ComponentName", "");
    	userId              = rec.getIntOrDefault   ("UserID", -1);
    	host                = rec.getStringOrDefault("Host", "");
    	hostName            = rec.getStringOrDefault("HostName", "");
    	port                = rec.getIntOrDefault   ("Port", -1);
    	status              = rec.getStringOrDefault("Status", "");
    	type                = rec.getStringOrDefault("Type", "");
    	version             = rec.getStringOrDefault("Version", "");
    	startTime           = rec.getStringOrDefault("StartTime", "");
    	startDate           = rec.getStringOrDefault("StartDate", "");
    	applicationVersion  = rec.getStringOrDefault("ApplicationVersion", "");
    	registrationServer  = rec.getStringOrDefault("RegistrationServer", "");
    	routing             = rec.getIntOrDefault   ("Routing", 0);
    	pid                 = rec.getIntOrDefault   ("PID", -1);
    	config              = rec.getStringOrDefault("Config", "");
    	pubKey              = rec.getStringOrDefault("PubKey", "");
    	hwInfo              = rec.getStringOrDefault("HWInfo", "");
    	services            = rec.getStringOrDefault("Services", "");
    	external            = rec.getIntOrDefault   ("External", 0);
    	userName            = rec.getStringOrDefault("UserName", "");
    	daemon              = rec.getStringOrDefault("Daemon", "");
    	regMask             = rec.getIntOrDefault   ("RegMask", 0);
    	bridge              = rec.getStringOrDefault("Bridge", "");
    }
    
}
