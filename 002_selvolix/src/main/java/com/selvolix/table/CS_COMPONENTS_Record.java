package com.selvolix.table;

import java.io.IOException;

/**
 *         CS_COMPONENTS - Standard ion Table
 */

public class CS_COMPONENTS_Record {

	public String ComponentName;
	public int UserID;
	public String Host;
	public String HostName;
	public int Port;
	public String Status;
	public String Type;
	public String Version;
	public String StartTime;
	public String StartDate;
	public String ApplicationVersion;
	public String RegistrationServer;
	public int Routing;
	public int PID; // Process ID (>0 for Local, -1 for Remote)
	public String Config; // Name and Version of the config file
	public String PubKey; // A public key to be used to make an encrypted
							// connection (Typically used by Auth)
	public String HWInfo; // Hardware Information, CPU,RAM, etc.
	public String Services; // List of Component Services
	public int External; // 1=This is an External Component,
					// 0 = This is an internal one (e.g: mkv/auth,etc.)
	public String UserName; // User name
	public String Daemon; // Associated daemon(TMKV)
	public int RegMask; // Registration mask
	public String Bridge; // Bridge information

	/**
	 * Every field is read with an explicit default. Strings get "", and UserID, Port and PID get
	 * -1. Routing, External and RegMask get 0.
	 */
	public CS_COMPONENTS_Record(MkvDBRecordReader rec) throws IOException {

		ComponentName = rec.getString("ComponentName", "");
		UserID = rec.getInteger("UserID", -1);
		Host = rec.getString("Host", "");
		HostName = rec.getString("HostName", "");
		Port = rec.getInteger("Port", -1);
		Status = rec.getString("Status", "");
		Type = rec.getString("Type", "");
		Version = rec.getString("Version", "");
		StartTime = rec.getString("StartTime", "");
		StartDate = rec.getString("StartDate", "");
		ApplicationVersion = rec.getString("ApplicationVersion", "");
		RegistrationServer = rec.getString("RegistrationServer", "");
		Routing = rec.getInteger("Routing", 0);
		// With the -1 default, a record without PID reads the same as a remote component under the
		// field comment above.
		PID = rec.getInteger("PID", -1);
		Config = rec.getString("Config", "");
		PubKey = rec.getString("PubKey", "");
		HWInfo = rec.getString("HWInfo", "");
		Services = rec.getString("Services", "");
		// The default of 0 classes a component with no External field as internal.
		External = rec.getInteger("External", 0);
		UserName = rec.getString("UserName", "");
		Daemon = rec.getString("Daemon", "");
		RegMask = rec.getInteger("RegMask", 0);
		Bridge = rec.getString("Bridge", "");

	}

}
