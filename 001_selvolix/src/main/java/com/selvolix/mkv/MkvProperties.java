package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLogFormat;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.properties.MkvIntProperty;
import com.selvolix.mkv.properties.MkvProperty;
import com.selvolix.mkv.properties.MkvPropertyGroup;
import com.selvolix.mkv.properties.MkvStringProperty;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.Dea;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Accesses MKV configuration.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvProperties {

    /**
     * Final fields keep the values read in the constructor, and later setProperty calls do not
     * change them. debug is the exception: DebugProperty.acceptValue keeps it in step.
     */
    private final MKVINIT mkvinit;
    private final Mkv mkv;

    // thread group
    private final ThreadGroup thread_group;

    // Applet
    private final Applet applet;

    private final int component_version;

    final String component_name;
    final int listenport;
    final String p_user, p_pwd;
    final String[] servers;
    final String dbdir;
    final int calive, ctimeout, negtimeout;
    String[] cshosts;
    int[] csports;
    final int csretry, rtdelay;
    final String www;
    final int wwwport;
    final int registerClientProtocolVersion;
    final int tcp_buffer;
    final int tcp_nodelay;
    /**
     * Held in bytes, converted from the KByte property.
     */
    final int maxqueuesize;
    final int dtblock;
    final boolean tcp_synchsend;
    final int maxdelay;
    /**
     * Held in bytes after the modulo-64K rounding in the constructor.
     */
    final int dtblocksize;
    /**
     * Written by DebugProperty.acceptValue whenever the debug property changes.
     */
    int debug;
    final int logsdays;
    String logsdir;
    private final int logsasync, logsasyncwait, logsbuffersize, logsflushtime;
    final int mindiskfree;
    private final int applicationlogsthreadid;
    private final String logFormat;
    private final int filebuffer, redir, statime_sub;
    /**
     * Held in bytes; 0 means no limit.
     */
    private final long maxlogsize;
    int usemsecs;
    final String ent_source;
    final int ent_reqtimeout;
    final int cidletimeout;
    final boolean unicodeSupport;
    final String audit_source;
    final boolean audit_journal;
    final boolean nativeTimestampEnabled;
    final long adaptLogMaxSyncWait;
    final long adaptLogMinDiskThroughput;
    final int securityLevel;
    final SslPeersProperty sslPeersProperty = new SslPeersProperty();

    MKVINIT getInitTable() {
        return mkvinit;
    }
    
    public MkvConnectionQoS getDefaultConnectionQoS() {
    	
    	// Built fresh on each call from fields read at construction, so callers may change the
    	// result without affecting other callers.
    	MkvConnectionQoS res = new MkvConnectionQoS();

    	res.setRegisterClientProtocolVersion(registerClientProtocolVersion);
    	res.setCalive(calive);
    	res.setCtimeout(ctimeout);
   		// Integer 0/1 properties become booleans by comparing with zero.
   		res.setDtblocking(dtblock != 0);
   		res.setLog(mkv.log);
   		res.setMaxqueuesize(maxqueuesize);
   		res.setMaxdelay(maxdelay);
   		res.setNegtimeout(negtimeout);
   		res.setTcp_buffer(tcp_buffer);   		    	
   		res.setDtblocksize(dtblocksize);
   		res.setTcp_nodelay(tcp_nodelay != 0);
   		res.setWww(www);
   		res.setWwwport(wwwport);
   		res.setUnicodeSupport(unicodeSupport);
   		   		
    	return res;    	
    }

    public MkvLogFileQoS getDefaultLogFileQoS() {
    	MkvLogFileQoS res = new MkvLogFileQoS();
    	
	    // Asynchronous mode wins over buffered, and buffered needs filebuffer above 0; otherwise
	    // writes are synchronous. logsbuffersize is in MByte, so the default 1 becomes 1048576
	    // bytes and the maximum 20 becomes 20971520.
	    if (logsasync != 0) {
	    	res.setAsynchronousMode(logsasyncwait ,logsbuffersize * 1024 * 1024);	
	    } else if (filebuffer > 0) {
	    	res.setBufferedMode(logsflushtime, filebuffer);
	    } else {	    	
	    	res.setSynchronousMode();
	    }

	    // debug is read at call time, so this follows level changes made through DebugProperty.
	    res.setLevel(debug);
	    res.setMaxLogSize(maxlogsize);
	    
	    // Compared ignoring case, and any other text falls back to ASCII. The logformat pattern
	    // admits only these four names in lower or upper case.
	    if (logFormat.equalsIgnoreCase("UNICODE")) {
	    	res.setFormat(MkvLogFormat.UNICODE);	    	
	    } else if (logFormat.equalsIgnoreCase("UTF8")) {
	    	res.setFormat(MkvLogFormat.UTF8);	    	
	    } else if (logFormat.equalsIgnoreCase("NATIVE")) {
	    	res.setFormat(MkvLogFormat.NATIVE);	    	
	    } else {
	    	res.setFormat(MkvLogFormat.ASCII);
	    }
	    
	    res.setThreadIdTraced(applicationlogsthreadid != 0);
	    	    		
    	return res;    	
    }
    
    /**
     * Returns the name of the component
     */
    public String getComponentName() {
        return component_name;
    }

    /**
     * Returns the version of the component
     */
    int getComponentVersion() {
        return component_version;
    }

    /**
     * Returns the ThreadGroup this component belongs to.
     */
    public ThreadGroup getThreadGroup() {
        return thread_group;
    }

    /**
     * Returns the Applet.
     */
    public Applet getApplet() {
        return applet;
    }

    /**
     * Adds a property to the configuration database.
     * 
     * @param prop
     *            the property to be added.
     * @see MkvProperty
     */
    public void registerProperty(MkvProperty prop) {
        mkvinit.register(prop);
    }

    /**
     * Adds a property group to the configuration database.
     * 
     * @param prop
     *            the property group to be added.
     * @see MkvPropertyGroup
     */
    public void registerPropertyGroup(MkvPropertyGroup prop) {
        mkvinit.registerGroup(prop);
    }

    /**
     * Returns a Mkv property.
     * 
     * @param name
     *            is the name of the property to retrieve.
     * @return the value of the property with the specified name, or null if
     *         this property doesn't exist.
     */
    public String getProperty(String name) {
        return mkvinit.getValue(name);
    }

    /**
     * Takes an encrypted property and return plain text password
     * 
     * @param name
     *            is the name of the property to retrieve.
     * @return the decrypted password if the value starts with ':', the
     *         trimmed value otherwise, or null if decryption fails.
     */
    public String getPasswordProperty(String name, String service) {
        String val = getProperty(name);
        if (val != null && service != null) {
            val = val.trim();
            if (val.startsWith(":"))
                try {
                    // A leading ':' marks an encoded value, and only the text after the colon is
                    // passed to Dea.MKVdP. Any exception yields null. With a null name value or a
                    // null service the value comes back untrimmed and unchanged.
                    val = Dea.MKVdP(val.substring(1), service);
                } catch (Exception e) {
                    val = null;
                }
        }
        return val;
    }

    String getPasswordProperty(String name) {
        return getPasswordProperty(name, "IONMKV111");
    }

    /**
     * Returns a Mkv property error if the parser generated an error.
     * 
     * @param name
     *            is the name of the property to retrieve.
     * @return the error of the property with the specified name, or null if
     *         this property doesn't exist or if it's correct.
     */
    public String getPropertyError(String name) {
        return mkvinit.getError(name);
    }

    /**
     * Sets a Mkv property.
     * 
     * @param name
     *            is the name of the property to set.
     * @param value
     *            is the value of the property.
     * @return true if the property is accepted by the parser, false otherwise.
     */
    public boolean setProperty(String name, String value)
            throws MkvException {
        // Passes false to changeValue, so problems surface as MkvException. setProperty_int passes
        // true and maps any MkvException to false.
        return mkvinit.changeValue(name, value, false);
    }

    /**
     * Sets a Mkv property. Used internally by MKV to change config properties
     * without exception.
     * 
     * @param name
     *            is the name of the property to set.
     * @param value
     *            is the value of the property.
     * @return true if the property is accepted by the parser, false otherwise.
     */
    boolean setProperty_int(String name, String value) {
        try {
            return mkvinit.changeValue(name, value, true);
        } catch (MkvException e) {
            return false;
        }
    }

    /**
     * Returns a Mkv integer property.
     * 
     * @param name
     *            is the name of the property to retrieve.
     * @return the value of the property with the specified name.
     * @throws NumberFormatException
     *             if the String does not contain a parsable numeric.
     * @see Integer#parseInt(java.lang.String)
     */
    public int getIntProperty(String name) throws NumberFormatException {
        // With no such property, parseInt(null) throws NumberFormatException, the same as for bad
        // text. Surrounding blanks are trimmed first.
        String prop = getProperty(name);
        if (prop != null)
            prop = prop.trim();
        return Integer.parseInt(prop);
    }

    /**
     * Returns a Mkv real number property.
     * 
     * @param name
     *            is the name of the property to retrieve.
     * @return the value of the property with the specified name.
     * @throws NumberFormatException
     *             if the String does not contain a parsable number.
     * @see Double#parseDouble(java.lang.String)
     */
    public double getRealProperty(String name) throws NumberFormatException {
        String prop = getProperty(name);
        if (prop != null)
            prop = prop.trim();
        return Double.parseDouble(prop);
    }

    /**
     * Getter for property propertyIterator.
     * 
     * @return the property iterator.
     */
    public Iterator propertyIterator() {
        return mkvinit.propertyIterator();
    }

    /**
     * Getter for property property value iterator.
     * 
     * @return the property/value iterator.
     */
    public Iterator propertyValueIterator() {
        return mkvinit.environmentIterator();
    }

    /**
     * Getter for property property value iterator.
     * 
     * @return the property/value iterator starting with prefix.
     */
    public Iterator propertyValueIterator(String prefix) {
        return mkvinit.environmentIterator(prefix);
    }

    /**
     * Verify if the level parameter is greater than or equal to the current
     * debug level.
     * 
     * @param level
     *            is the level number to be checked
     * @return true if the level parameter is greater than or equal to the
     *         current debug level, false otherwise.
     */
    public boolean checkDebugLevel(int level) {
        // True when level is at or above the current debug level; with debug 0 every non-negative
        // level passes.
        if (level >= debug) {
            return true;
        } else {
            return false;
        }
    }

    // build an MkvProperties object
    MkvProperties(Mkv mkv) {
        this.mkv = mkv;

        MkvQoS qos = mkv.getQoS();
        String init = "mkv.jinit";

        // Build a dictionary from system property list and args list.
        // The dictionary will contain all MKV variables and the ones
        // used to launch the class using the syntax:
        // java ... -KEY1 value1 -KEY2 value2 ...
        HashMap args_map = new HashMap();
        String[] args = qos.getArgs();

        // get thread group
        ThreadGroup thread_group = qos.getThreadgroup();
        // Components without a thread group in MkvQoS get a new MkvThreadGroup, so thread_group is
        // never null.
        if (thread_group == null) {
            thread_group = new MkvThreadGroup();
        }
        this.thread_group = thread_group;

        // get applet
        applet = qos.getApplet();

        // get component version
        component_version = qos.getComponentVersion();

        // process command line arguments
        // arg[i] must begin with a '-' char, while arg[i+1] must be
        // the value of the argument i.
        if (args != null) {
            // Stops one short of the end so args[i + 1] always exists, and a trailing key without
            // a value is ignored. Every token starting with '-' is taken as a key, so "-a -b c"
            // maps a to "-b" and b to "c". A repeated key keeps its last value.
            for (int i = 0; i < args.length - 1; i++) {
                if (args[i] != null && args[i].length() != 0
                        && args[i].charAt(0) == '-' && args[i + 1] != null) {
                    String arg = args[i].substring(1);
                    args_map.put(arg, args[i + 1]);
                    // The workdir value also stays in args_map and is copied into user.dir. A
                    // failure there is printed to stderr, not thrown.
                    if (arg.equalsIgnoreCase("workdir")) {
                        try {
                            System.setProperty("user.dir", args[i + 1]);
                        } catch (Exception e) {
                            System.err.println("ERROR: Cannot use workdir property[" + args[i + 1]
                                                    + "] Msg["+e.getMessage()+"]");
                        }
                    } else if (arg.equalsIgnoreCase("init")) {
                        init = args[i + 1];
                    }
                }
            }
        }

        // use name specified in MkvQoS
        if (qos.getComponentName() != null) {
            // Put under the key COMPONENT after the argument loop, so it replaces a -COMPONENT
            // argument spelled the same way.
            args_map.put("COMPONENT", qos.getComponentName());
        }

        // use hosts specified in MkvQoS
        if (qos.getHosts() != null && qos.getHosts().length > 0) {
            // override value specified in command line parameters
            this.cshosts = qos.getHosts();
            StringBuffer cshost_p = new StringBuffer();
            // build string from array
            cshost_p.append(cshosts[0]);
            for (int i = 1; i < cshosts.length; i++)
                cshost_p.append(" ").append(cshosts[i]);
            // Joined with single spaces so splitList can read it back; {"a","b"} becomes "a b".
            // The cshosts and csports fields set here are read again from the merged properties
            // further down.
            args_map.put("CSHOST", cshost_p.toString());
        }

        // use ports specified in MkvQoS
        if (qos.getPorts() != null && qos.getPorts().length > 0) {
            // override value specified in command line parameters
            this.csports = qos.getPorts();
            StringBuffer csport_p = new StringBuffer();
            // build string from array
            csport_p.append(csports[0]);
            for (int i = 1; i < csports.length; i++)
                csport_p.append(" ").append(csports[i]);
            args_map.put("CSPORT", csport_p.toString());
        }

        // load MkvInitFile if requested from MkvQoS
        if (qos.isLoadInit() && init != null && !init.equals("")) {
            FileInputStream propFile = null;
            try {
                // Relative names are resolved with File.getAbsolutePath. init is mkv.jinit unless
                // an -init argument replaced it, and an empty init skips the load.
                init = getAbsolutePath(init);
                propFile = new FileInputStream(init);
                // Loads into the JVM-wide System properties, which MKVINIT receives next. A
                // missing or unreadable file is only reported on stderr, and construction goes on.
                System.getProperties().load(propFile);
            } catch (Exception e) {
                System.err.println("ERROR: Cannot read config file[" + init + "] Msg["+e.getMessage()+"]");
            } finally {
                if (propFile != null)
                    try {
                        propFile.close();
                    } catch (IOException ioe) {
                    }
            }
        }

        // Use MKVINIT as "property watcher".
        // Merge all values and build the environment
        mkvinit = new MKVINIT(mkv, applet, args_map, System.getProperties());

        // === Run System Properties ===
        mkvinit.register(new MkvStringProperty("COMPONENT", "unknown",
                "Component name", "[^/]{1,64}"));
        mkvinit.register(new MkvIntProperty("LISTEN", 0, "Listen port", 0,
                65535));
        mkvinit.register(new MkvStringProperty("USER", "unknown", "User name"));
        mkvinit.register(new MkvStringProperty("server", "", "Startup servers"));
        mkvinit.register(new MkvStringProperty("DBDIR", "", "Database directory"));
        mkvinit.register(new MkvIntProperty("dblogerr", 0,
                "Logs MkvDB handling errors", 0, 1));

        mkvinit.register(new MkvIntProperty("syscomponent", 0, "", 0, 1));
        mkvinit.register(new MkvIntProperty("calive", 240,
                "Alive connection timeout [sec]", 10, 100000));
        mkvinit.register(new MkvIntProperty("ctimeout", 10,
                "Connection check timeout [sec]", 1, 100000));
        mkvinit.register(new MkvIntProperty("negtimeout", 16,
                "Open connection timeout [sec]", 4, 240));
        mkvinit.register(new MkvStringProperty("CSHOST", "localhost",
                "Config. server IP address/name"));
        mkvinit.register(new MkvStringProperty("CSPORT", "13000",
                "Config. server listen port"));
        mkvinit.register(new MkvIntProperty("csretry", 300,
                "Max retry time looking for CS before switch [sec]", 20, 36000));
        mkvinit.register(new MkvIntProperty("rtdelay", 60,
                "Round trip delay timer [sec]", 10, 3600));
        mkvinit.register(new MkvStringProperty("www", "", "Gateway host"));
        mkvinit.register(new MkvIntProperty("wwwport", 0, "Gateway port", 0,
                65535));
        mkvinit.register(new MkvIntProperty("registerclientprotocolversion", 4,
       		"Protocol version requested on registration (1/2/3/4)", 1, 4));
       	mkvinit.register(new MkvIntProperty("tcp_buffer", 65536,
              "NO DESCRIPTION", 32768, 1048576));
        mkvinit.register(new MkvIntProperty("tcp_nodelay", 1,
                "Disable Nagle algorithm (0/1)", 0, 1));
        mkvinit.register(new MkvIntProperty("maxqueuesize", 128,
                "Max receive/send queue size [KByte]", 32, 8192));
        mkvinit.register(new MkvIntProperty("dtblocking", 1,
                "Blocking mechanism (0/1)", 0, 1));
        mkvinit.register(new MkvIntProperty("dtsyncsend", 0,
                "Synchronous send (0/1)", 0, 1));
        mkvinit.register(new MkvIntProperty("maxdelay", 200,
                "Max round trip delay desired [msec]", 1, 10000));
        mkvinit.register(new MkvIntProperty("dtblocksize", 256,
                "DTBlockSize [KByte]", 32, 1048576));
        mkvinit.register(new MkvIntProperty("listenbacklog", 0,
        	"Socket listen backlog (0=let JVM choose)", 0, 128));

        // Routing and bridging components default to debug 100 and a dtflushtime of at least 500
        // msec. All others default to debug 0 and a dtflushtime of 2 msec with a minimum of 1.
        if (!mkv.isRouting() && !mkv.isBridging()) {
            mkvinit.register(new DebugProperty("debug", 0, "Trace on files",
                    -10000, 10000));
            mkvinit
                    .register(new MkvIntProperty(
                            "dtflushtime",
                            2,
                            "Interval between connection flushes [msec]",
                            1, Integer.MAX_VALUE));
        } else {
            mkvinit.register(new DebugProperty("debug", 100, "Trace on files",
                    -10000, 10000));
            mkvinit
                    .register(new MkvIntProperty(
                            "dtflushtime",
                            1000,
                            "Interval between connection flushes [msec]",
                            500, Integer.MAX_VALUE));
        }

        mkvinit.register(new MkvIntProperty("full_unicode_support",
                1, "Full support for unicode strings (0/1)", 0, 1));

        mkvinit.register(new DebugProperty("trace_dt", 10,
                "Data Transfer trace level", -10000, 10000));

        mkvinit.register(new MkvStringProperty("publish_include_originator",
                "",
                "On record/chain publication include originator filter string list"));
        mkvinit.register(new MkvStringProperty("publish_exclude_originator",
                "",
                "On record/chain publication exclude originator filter string list"));
        mkvinit.register(new MkvStringProperty("publish_include", "",
                "On record/chain publication include filter string list"));
        mkvinit.register(new MkvStringProperty("publish_exclude", "",
                "On record/chain publication exclude filter string list"));
        mkvinit.register(new MkvIntProperty("logsdays", 2,
                "Keep trace files for 'N' days. (0=keep everything)", 0,
                Integer.MAX_VALUE));
        mkvinit.register(new MkvStringProperty("LOGSDIR", "", "Logs directory"));
        mkvinit.register(new MkvStringProperty("logformat", "ascii",
                "Logs file format",
                "^(unicode|UNICODE|utf8|UTF8|native|NATIVE|ascii|ASCII)$"));
        mkvinit.register(new MkvIntProperty("filebuffer", 131072,
                "Log files buffer size [Byte]", 0, 4194304));
        mkvinit.register(new MkvIntProperty("logsasync", 1,
                "Asynchronous logging (0=norm 1=async)", 0, 1));
        mkvinit.register(new MkvIntProperty("logsasyncwait", 200,
                "Asynch log service wait interval (msecs)", 10, 1000));
        mkvinit.register(new MkvIntProperty("logsbuffersize", 1,
                "Buffer size used for asynch logging [MByte]", 1, 20));
        mkvinit.register(new MkvIntProperty("logsflushtime", -1,
                "Interval between log flushes [msec]", -1, 10000000));
        mkvinit.register(new MkvIntProperty("mindiskfree", 0,
                "Min disk free for tracing (0=disabled) [MByte]", 0, 10000000));
        mkvinit
                .register(new MkvIntProperty(
                        "applicationlogsthreadid",
                        1,
                        "Trace thread id on application logs (0=disables 1=enabled)",
                        0, 1));

        // internal MKV properties
        mkvinit.register(new MkvIntProperty("statime", 60,
                "Statistics reporting interval", 0, 32000) {
            // Accepts every value handed to it, logging the change at level 100 when that level is
            // enabled.
            @Override
            public boolean acceptValue(String value) {

                if (mkv.checkLog(100))
                    mkv.log.add(100, "PSH::Setting statime {" + value + "}");
                return true;
            }
        });
        mkvinit.register(new MkvIntProperty("statime_sub", 1,
                "Statistics sampling interval", 0, 60));

        mkvinit.register(new MkvIntProperty("cpustat_threshold", 100,
            "Threshold where disable CPU peak sampling", 0, 1000));

        mkvinit.register(new MkvIntProperty("redirstderr", 1,
                "Redirect standard error console (0/1)", 0, 1));
        mkvinit.register(new MkvIntProperty("maxlogsize", 1024,
                "Maximum log size (0=unlimited) [MByte]", 0, 1024));
        mkvinit
                .register(new MkvUsemsecsProperty(
                        mkv,
                        "usemsecs",
                        1,
                        "Use msecs precision for logs (0=csecs,1=msecs,2=dmsecs,3=usecs, def=1)",
                        0, 3));
        mkvinit.register(new MkvIntProperty("logcustomstats", 0,
                "Enable local log of custom stats (0/1)", 0, 1));

        mkvinit.register(new MkvIntProperty("ent_reqtimeout", 60,
                "Timeout for entitlement requests", 1, 600));
        mkvinit.register(new MkvStringProperty("ent_source", "",
                "Source for entitlements"));

        mkvinit.register(new MkvIntProperty("cidletimeout", 5,
                "Internal chain idle timeout [seconds]", 1, 240));

        mkvinit.register(new MkvStringProperty("audit_source", "AUDIT_SERVER",
                "Source of the audit server"));
        mkvinit.register(new MkvIntProperty("audit_journal", 1,
                "Enable audit journal (0/1)", 0, 1));
        mkvinit.register(new MkvIntProperty("winnative.enable", 1,
                "Enable Windows native library for high-precision timestamps in logs, using GetSystemTimePreciseAsFileTime when available (0/1)", 0, 1));
        mkvinit.register(new MkvIntProperty("adaptlog.maxsyncwait", 2000,
                "Maximum wait for logging window to be flushed on disk", 0, 60000));
        mkvinit.register(new MkvIntProperty("adaptlog.mindiskthroughput", 50000000,
                "Minumum disk write throughput to trigger the adaptive logging policy",
                0, Integer.MAX_VALUE));
        mkvinit.register(new MkvIntProperty("security_level", 0,
                "Specify the security level for SSL connections", 0, 2));
        mkvinit.register(sslPeersProperty);
        mkvinit.register(new MkvIntProperty(MkvTickData.PRECISION_SETTING,
                MkvTickData.DEFAULT_PRECISION,
                "Set the default precision for standard End-To-End Delays TickData",
                MkvTickData.MIN_PRECISION, MkvTickData.MAX_PRECISION));

        /* Memory alert thresholds */
        mkvinit.register(new MkvIntProperty("memoryalert.amber", 80,
                "Amber memory usage threshold", 0, 100));
        mkvinit.register(new MkvIntProperty("memoryalert.red", 90,
                "Red memory usage threshold", 0, 100));

        // The reads below rely on every property being registered first, which gives each name its
        // default. Keep new registrations above them.
        mkvinit.register(new MkvStringProperty("gctrace", "all",
                "Trace GC activities", "^(all|none|old)$"));

        // === Initialize System properties ===
        component_name = getProperty("component").trim();
        listenport = getIntProperty("listen");
        p_user = getProperty("user").trim();
        // When decoding yields null, the raw pwd text is used instead, colon included. With no pwd
        // value at all, p_pwd becomes "unknown".
        String pwd = getPasswordProperty("pwd");
        if (pwd == null)
            pwd = getProperty("pwd");
        p_pwd = (pwd != null ? pwd.trim() : "unknown");
        servers = getStringArray("server", new String[] {}, "Startup servers");
        dbdir = getProperty("dbdir").trim();
        calive = getIntProperty("calive");
        ctimeout = getIntProperty("ctimeout");
        negtimeout = getIntProperty("negtimeout");

        // Only the value 1 enables unicode support; 0 disables it.
        unicodeSupport = getIntProperty("full_unicode_support") == 1;

        /* check property values, if not set use default values */
        cshosts = getStringArray("cshost", new String[] { "localhost" },
                "Config. server IP address/name");
        csports = getIntArray("csport", new int[] { 13000 },
                "Config. server listen port");
        // Hosts and ports are paired by index, so any count mismatch drops both lists back to
        // localhost:13000. For example, two hosts with one port also end up there.
        if (cshosts.length != csports.length) {
            cshosts = new String[] { "localhost" };
            csports = new int[] { 13000 };
        }

        csretry = getIntProperty("csretry");
        rtdelay = getIntProperty("rtdelay");
        www = getProperty("www").trim();
        wwwport = getIntProperty("wwwport");

        registerClientProtocolVersion = getIntProperty("registerclientprotocolversion");

        // === Initialize TCP connection Properties ===
        tcp_buffer = getIntProperty("tcp_buffer");
        tcp_nodelay = getIntProperty("tcp_nodelay");
        // Stored in bytes, so the default 128 KByte becomes 131072.
        maxqueuesize = getIntProperty("maxqueuesize") * 1024;
        dtblock = getIntProperty("dtblocking");
        // Only the value 1 turns synchronous send on.
        tcp_synchsend = getIntProperty("dtsyncsend") == 1;
        maxdelay = getIntProperty("maxdelay");

        // round dtblocksize so that its remainder modulo 64K is at least 32K
        int udtblocksize = getIntProperty("dtblocksize") * 1024;
        int r = udtblocksize % 65536;
        // Rounds up to the next size whose remainder modulo 65536 is at least 32768. The default
        // 256 KByte gives 262144, remainder 0, so 294912. 100 KByte gives 102400, remainder 36864,
        // which is kept as is. The range maximum of 1048576 KByte gives 1073741824 plus 32768,
        // which still fits in an int.
        dtblocksize = (r >= 32768) ? udtblocksize : udtblocksize - r + 32768;

        // parse debug property
        String dbgstr = getProperty("debug").trim();
        boolean doSet = false;
        // DebugProperty.checkValue lets the words true and false through, but its acceptValue
        // takes integers only. So the word form is mapped to a number here: true gives debuglevel,
        // or 3 when that cannot be read, and false gives 0.
        if (dbgstr.equals("true")) {
            // "boolean" syntax for backcompatibility
            doSet = true;
            debug = 3;
            try {
                debug = getIntProperty("debuglevel");
            } catch (Throwable t) {
            }
        } else if (dbgstr.equals("false")) {
            doSet = true;
            debug = 0;
        } else {
            // debug must be integer
            debug = getIntProperty("debug");
        }
        if (doSet) {
            // Writes the numeric level back so the stored debug value matches the field.
            // setProperty_int reports failure as false rather than throwing.
            setProperty_int("debug", Integer.toString(debug));
        }

        // initialize other logs parms
        logsdays = getIntProperty("logsdays");
        logsdir = getProperty("logsdir").trim();
        logFormat = getProperty("logformat").trim();
        filebuffer = getIntProperty("filebuffer");
        logsasync = getIntProperty("logsasync");
        logsasyncwait = getIntProperty("logsasyncwait");
        logsbuffersize = getIntProperty("logsbuffersize");
        logsflushtime = getIntProperty("logsflushtime");

        mindiskfree = getIntProperty("mindiskfree");
        // Widened to long before the MByte to byte conversion. The maximum 1024 gives 1073741824
        // bytes, and 0, meaning unlimited, stays 0.
        maxlogsize = ((long) getIntProperty("maxlogsize")) * 1024 * 1024;
        applicationlogsthreadid = getIntProperty("applicationlogsthreadid");

        redir = getIntProperty("redirstderr");
        statime_sub = getIntProperty("statime_sub");

        usemsecs = getIntProperty("usemsecs");

        // initialize entitlements
        ent_source = getProperty("ent_source").trim();
        ent_reqtimeout = getIntProperty("ent_reqtimeout");

        cidletimeout = getIntProperty("cidletimeout");

        audit_source = getProperty("audit_source").trim();
        audit_journal = getIntProperty("audit_journal") == 1;
        nativeTimestampEnabled = getIntProperty("winnative.enable") != 0;
        // Held in nanoseconds: the long multiplier keeps the 60000 maximum from overflowing.
        adaptLogMaxSyncWait = getIntProperty("adaptlog.maxsyncwait") * 1000000L;
        adaptLogMinDiskThroughput = getIntProperty("adaptlog.mindiskthroughput");
        securityLevel = getIntProperty("security_level");
        sslPeersProperty.acceptValue(getProperty("enablessl"));
    }

    String getAudit_source() {
        return audit_source;
    }

    boolean isAudit_journal() {
        return audit_journal;
    }

    public boolean isNativeTimestampEnabled() {
        return nativeTimestampEnabled;
    }

    public long getAdaptLogMaxSyncWaitMSecs() {
        return adaptLogMaxSyncWait;
    }

    public long getAdaptLogMinDiskThroughput() {
        return adaptLogMinDiskThroughput;
    }

    public boolean isConnectionPeerSSL(String peer) {
        return sslPeersProperty.isSslPeer(peer);
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    class SslPeersProperty extends MkvStringProperty {
        HashSet<String> sslPeers = new HashSet<String>();

        SslPeersProperty() {
            super("ENABLESSL", "", "Initiate encrypted SSL/TLS on peer component connections");
        }

        /**
         * A fresh set is built and swapped in, so the set isSslPeer reads is never refilled in
         * place.
         */
        public boolean acceptValue(String value) {
            sslPeers = new HashSet<String>(splitList(value));
            return true;
        }

        /**
         * A "*" entry makes every peer match.
         */
        boolean isSslPeer(String peer) {
            return sslPeers.contains(peer) || sslPeers.contains("*");
        }
    }

    void start() {
    }

    /**
     * Resolves against the current user directory; the path need not exist.
     */
    static final String getAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }
    
	/**
	 * retrieves an array of integer values from the
	 * property list. The value separators are spaces.
	 */
    int[] getIntArray(String name, int[] def, String description) {
        String list = getProperty(name);

        // Only an exactly empty value falls back to def; "{}" or blanks split to an empty array
        // instead.
        if (list.equals(""))
            return def;

        Vector array = splitList(list);
        // A single unparsable element makes the whole result def, not a partial array.
        try {
            int[] res = new int[array.size()];
	        for(int i = 0 ; i < res.length ; i++) {
	            res[i] = Integer.parseInt((String)array.get(i));
	        }
	        return res;
        } catch (Throwable e) {	        
	        return def;
        }
    }

	/**
	 * retrieves an array of strings from the property list.
	 * The value separators are spaces.
	 */
    String[] getStringArray(String name, String[] def, String description) {
        String list = getProperty(name);

        if (list.equals(""))
            return def;

        Vector<String> array = splitList(list);
        String[] res = new String[array.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = array.get(i) ;
        }
        return res;
    }
    
	/**
	 * After trimming, drops one leading '{' and one trailing '}', then splits on the space
	 * character only. Runs of spaces produce no empty elements, so "{a  b}" gives [a, b]. Tabs are
	 * not separators.
	 */
	static final Vector<String> splitList(String list) {
	    
	    list = list.trim() ;

	    if (list.startsWith("{")) {
	        list = list.substring(1, list.length());
	    }
	    if (list.endsWith("}")) {
	        list = list.substring(0, list.length()-1) ; 
	    }

	    Vector<String> elements = new Vector<String>();

	    while (list.indexOf(' ') != -1) { 
	        String value = list.substring(0, list.indexOf(' ')) ;
	        if (value != null && !value.equals("")) {
	            elements.add(value) ;
	        }
	        list = list.substring(list.indexOf(' ') + 1, list.length());	        
	    }
	    if (list != null && !list.equals("")) {
	        elements.add(list) ;
	    }

	    return elements;
	}

    final void log(MkvLog log) {
        mkvinit.log(log);
    }

    class DebugProperty implements MkvProperty {
        private final String name;
        private final int def;
        private final String description;
        private final int min_value;
        private final int max_value;

        DebugProperty(String name, int def, String description, int min_value,
                int max_value) {
            this.name = name;
            this.def = def;
            this.description = description;
            this.min_value = min_value;
            this.max_value = max_value;
        }

        public String getName() {
            return name;
        }

        public String getDefaultValue() {
            return Integer.toString(def);
        }

        public String getDescription() {
            return description;
        }

        /**
         * Accepts the words true and false besides integers in [min_value, max_value]; anything
         * else raises MkvException.
         */
        public void checkValue(String value) throws Throwable {
            if (value.equals("true"))
                return;
            if (value.equals("false"))
                return;
            int val = 0;
            try {
                val = Integer.parseInt(value);
                if ((val < min_value) || (val > max_value))
                    throw new MkvException("Out of range");
            } catch (NumberFormatException ne) {
                throw new MkvException("Bad Number Format");
            }
        }

        /**
         * Values outside [min_value, max_value] or not integers are refused. Only a real change
         * updates the outer debug field and the log level. Any exception, including a failed cast
         * of mkv.log, makes it return false.
         */
        public boolean acceptValue(String value) {
            int val = 0;
            try {
                val = Integer.parseInt(value);
                if ((val < min_value) || (val > max_value))
                    return false;
                if (debug != val && name.equals("debug")) {
                    MkvLogFile log = (MkvLogFile) mkv.log;
                    if (log != null && mkv.checkLog(100)) {
                        mkv.log.add(100, "PSH::Setting DEBUG old {" + debug
                                + "} new {" + val + "}");
                    }
                    debug = val;
                    if (log != null)
                        log.setLevel(debug);
                }
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
