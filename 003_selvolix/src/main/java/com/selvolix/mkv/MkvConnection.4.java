package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.utils.MkvUnicodeBuffer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * MKV connection
 * 
 * <p>This class represents a connection with a remote component.
 * A MKV connection is bi-directional: requests are sent to the remote
 * component and the objects it publishes are received on it.
 */
public class MkvConnection
{   
	
   private final Mkv mkv;
   private final MkvSubscribeManager subscribeManager;
   private final MkvPublishManager publishManager;
   private final MkvPlatform platform;
   
   /*
    * Event logging
    */
   private final MkvLog log;
   
   private final MkvConnectionQoS connectionQoS;
   protected MessageEncoder connection;
   private String cipherSuite = "none";
   /*
    * Local component name
    */
   private final String localComponent;
   
   /**
    * Volatile so that getConnectionState can read it without a lock.
    */
   private volatile int throttleTick = 0;
   /*
    * Remote component name
    */
   private String remoteComponent;
   
   private String extraInfo = "";
   
   private String kind = "";
   
   /*
    * Connection status information and flags
    */
   boolean active;
   private boolean enabled = true;
   /*
    * When set, function results carry the local id of the function.
    */
   private boolean hasLookupIds = false;
   boolean dataReady = true;
   
   /*
    * Delay cache
    */
   private HashMap chainCache = new HashMap();
   
   private final RecordRouter pool = new RecordRouter();
   
   private Sender sender;
   private boolean outbound = false;
   private boolean congested = false;
   /**
    * Distinct single-bit values, so they can be combined in one byte.
    */
   static final byte FLAG_1 = 1;
   static final byte BIT_TWO = 2;
   static final byte BIT_FOUR = 4;
   
   /*
    * MkvRecord subscription associated with the connection.
    */
   TreeMap<String, HashMap<String, SubscriberEntry>> subscriptionsByRecord = new TreeMap<>();
   
   com.selvolix.registry.ConnectionStats dispatcher = null;

   private LinkedList pendingRequests = new LinkedList();
   
   NotificationQueue pendingQueue = new NotificationQueue();
   boolean broken = false;
   
   /*
    * Buffer managment  
    */
   public final ThreadLocal<MkvUnicodeBuffer> unicodeBuffer = new ThreadLocal() {
	   // Each thread gets its own buffer, created on its first get().
	   protected synchronized MkvUnicodeBuffer createBuffer() {
		   return new MkvUnicodeBuffer(mkv);
	   }

	@Override
	protected Object initialValue() {
		return createBuffer();
	}
   };

   public final ThreadLocal<MkvUnicodeBuffer> secondaryUnicodeBuffer = new ThreadLocal() {
	   protected synchronized MkvUnicodeBuffer createBuffer() {
		   return new MkvUnicodeBuffer(mkv);
	   }

	@Override
	protected Object initialValue() {
		return createBuffer();
	}
   };

   boolean componentChecked = false;
   boolean initialized = false;
   static class TimestampHolder {
	   private static ThreadLocal pool = new ThreadLocal() {
		   protected synchronized Object initialValue() {
			   return new TimestampHolder();
		   }
	   };

	   private long startTime = 0;

	   private TimestampHolder() {
	   }

	   /**
	    * Returns the same per-thread instance each time and resets it, so a holder kept from an
	    * earlier acquire on the same thread loses its time.
	    */
	   public static TimestampHolder acquire() {
		   TimestampHolder res = (TimestampHolder)pool.get();
		   res.startTime = 0;
		   return res;
	   }
	   
	   /**
	    * Zero means unset. The clock is read on the first call after acquire, and that value is
	    * returned until the next acquire.
	    */
	   long getStartTime() {
		   if (startTime == 0) {
			   startTime = System.currentTimeMillis();
		   }
		   return startTime;
	   }
   }

   static class VolatileLong {
	   volatile long value;
	   
	   VolatileLong(long initial) {
		   value = initial;
	   }
   }

   /**
    * Caches one sampler per originator. It is synchronized because chainCache is a plain HashMap
    * shared by all callers. When the platform has no sampler yet, it is asked to create one, but
    * this call still returns null and caches nothing, so the next call repeats the lookup and
    * caches the created sampler.
    */
   final synchronized MkvE2EDelaySampler getSampler(String originator) {			
		MkvE2EDelaySampler sampler = (MkvE2EDelaySampler) chainCache.get(originator);
		if (sampler == null) {
			
			/*
			 * The platform sampler is keyed by the originator followed by this component.
			 */
			String fntOriginator = new StringBuffer(originator).append("|").append(this.localComponent).toString();
			// For originator "A" on local component "B" the platform key is "A|B", while
			// chainCache stays keyed by "A" alone.
			sampler = platform.getE2EDelaySampler(fntOriginator);
			if (sampler == null) {
				platform.createE2EDelaySampler(fntOriginator);
			}
			if (sampler != null) {                        
				chainCache.put(originator, sampler);
			}
		}
		return sampler;
	}
   
   final void sendRequest(MkvRecord record,
			 String caller,
			 int id,
			 MkvSupply sup,
			 int[] slist,
			 MkvCallerInfoImpl info) throws IOException, MkvException
	{
	   String supdet;
	   
		  if (log != null && mkv.isLevelEnabled(50))
		  {
		  String extendedInfo = info != null ? 
				  info.toString() : "";
				  
		    log.add(50, "PSH::Trans     OUT   [REQ] --> [" + id + "] " + remoteComponent + " [" + record.getName() + "] [local_id=" + record.getLocalId() + "] [remote_id=" + record.getRemoteId() + "] [callInfo=" + extendedInfo + "]");
		  }
		  
	      if (log != null && mkv.isLevelEnabled(-1))
	      {
	         MkvType type = record.getMkvType();
	         if (type != null)
	         {
	            supdet = MkvRecordImpl.describe(type, sup, 
						    false, false, slist, slist);
	         }
	         else
	         {
	            supdet = "<missing type>";
	         }
		    log.add(-1, "PSH::Trans     OUT   [REQ] --> [" + id + "] " + remoteComponent + " [" + record.getName() + "] " + supdet);
		  }

			  connection.sendRecordSupply(record, caller, id, sup, slist, info);
			  // Every send in this class registers the connection with the platform as a flush
			  // candidate.
			  platform.recordFlushCandidate(this);
	}

   final void sendResponse(FunctionCall freq,
			   byte errcode,
			   String err,
			   MkvSupply res) throws MkvException,
	      IOException
	{
		  // The function's local id goes out only when lookup ids are on; otherwise 0 is sent.
		  connection.sendFunctionResult(freq, errcode, err, res, hasLookupIds ? freq.function.getLocalId() : 0);
		  platform.recordFlushCandidate(this);
	}

	final void sendStatus(int id,
				String path,
				String rem,
				byte code,
				String msg) throws IOException, MkvException
	{
	      // This per-thread buffer is distinct from unicodeBuffer, and its content is replaced on
	      // each call from the same thread.
	      MkvUnicodeBuffer buffer = secondaryUnicodeBuffer.get();

	      buffer.set(msg);
			  connection.sendFunctionError(id, path, rem, code, 
						       buffer);

			  platform.recordFlushCandidate(this);
	}

	final void sendTimed(byte req, int time) throws IOException
	{
	   // The byte count is recorded before the time request is queued, so it counts only what is
	   // ahead of it. The list is locked because other threads share it.
	   synchronized(pendingRequests)
	   {
	      pendingRequests.add(new Integer(connection.getPendingBytes()));
	   }
	   
	   connection.sendTimeRequest(req, time);
	   // Time requests are flushed at once instead of waiting for a platform flush.
	   connection.flushDefault();
	}
	

	final void sendAuthKey(String key) throws IOException
	{
	      if (log != null && mkv.isLevelEnabled(100))
	      {
		    log.add(100, "PSH::AuthenticationRequest1 OUT key {" + key + "}");
	      }
	   
	      connection.sendKey(key);
	}
	
	final void sendAuthenticationRequest(String key, 
										 String tempToken,
										 String host,
										 String license, 
										 int isRemote, 
										 String otp) throws IOException 
	{
        if (log != null && mkv.isLevelEnabled(100))
        {
            log.add(100, "PSH::AuthenticationRequest2 OUT key {" + key + "} host {" + host + "} license {" + license + "} isRemote {" + isRemote + "} otp {" + (otp != null ? "yes" : "no") + "}");
        }
    	
        connection.sendLoginWithToken(key,tempToken,host,license,isRemote,otp);
	}
	
	/** 
	 * Log in using username and password
	 *  
	 * @param requestId - identifies the current message
	 * @param username
	 * @param password
	 * @param newPassword - is not null when the user wants to change password
	 * @param otp - one time password
	 * @param compType - the component type
	 * @param host - the host of the component
	 * @param hwInfo - a value which identifies the component instance
	 * 
	 * @throws IOException
	 */
    public void sendPasswordAuthentication(int requestId, 
			    							String username,
			    							String password,
			    							String newPassword,
			    							String otp, 
			    							String compType,
			    							String host,
			    							String hwInfo) throws IOException {
    	
    	if (log != null && mkv.isLevelEnabled(100))	{
    		// The password is not logged, and the new password and OTP appear only as yes or no.
    		log.add(100, "PSH::AuthenticationUsingPasswordRequest OUT requestId {" + requestId + "} username {" + username + "} changingPassword {"  + (newPassword != null ? "yes" : "no") + "} otp {" + (otp != null ? "yes" : "no") + "} compType {" + compType + "} host {" + host + "} hardwareInfo {" + hwInfo + "}");
    	}
    	
    	Map<String, String> requestParameters = new HashMap<String,String>();
   	
    	requestParameters.put("Username", username);
    	requestParameters.put("Password", password);
    	requestParameters.put("CompType", compType);
    	requestParameters.put("Host", host);
    	// IsRemote is always sent as "0" from here.
    	requestParameters.put("IsRemote", "0");
    	// Optional keys are left out when null instead of being sent with an empty value.
    	if ( hwInfo != null) {
	   		requestParameters.put("HWInfo", hwInfo);
	   	}
	   	if (newPassword != null) {
	   		requestParameters.put("NewPassword", newPassword);
	   	}
	   	if (otp != null) {
	   		requestParameters.put("OTP", otp);
	   	}
    	
    	connection.sendRequestParams(requestId, requestParameters);
    }
    
    /**
     * 
     * @param requestId - identifies the current message
     * @param serviceId - the service identifier
     * @param tokenEncoding - the encoding of the token string
     * @param tokenValue - the encoded token
     * @param otp - one time password
     * @param compType - the component type
     * @param host - the host of the component
     * @param hwInfo - a value which identifies the component instance
     * 
     * @throws IOException
     */
    public void sendTokenAuthentication(int requestId, 
    									String serviceId,
    									String tokenEncoding,
    									String tokenValue,
    									String otp, 
    									String compType,
    									String host,
    									String hwInfo) throws IOException {

    	if (log != null && mkv.isLevelEnabled(100)) {
    		// The token value itself is not logged, only whether one was given.
    		log.add(100, "PSH::AuthenticationWithTokenRequest OUT requestId {" + requestId + "} serviceId {" + serviceId + "} tokenEncoding {" + tokenEncoding + "} tokenValue {" + (tokenValue != null ? "yes" : "no") + "} otp {" + (otp != null? "yes" : "no") + "} compType {" + compType + "} host {" + host + "} hardwareInfo {" + hwInfo + "}");
    	}
    	
    	Map<String, String> requestParameters = new HashMap<String,String>();
    	
    	requestParameters.put("ServiceId", serviceId);
    	requestParameters.put("Encoding", tokenEncoding);
    	requestParameters.put("Token", tokenValue);
    	requestParameters.put("CompType", compType);
    	requestParameters.put("Host", host);
    	requestParameters.put("IsRemote", "0");
    	if ( hwInfo != null) {
    		requestParameters.put("HWInfo", hwInfo);
    	}
    	if (otp != null) {
    		requestParameters.put("OTP", otp);
    	}
    	
    	connection.sendReplyParams(requestId, requestParameters);
    }


    void sendLicenseRequest(String token, 
							String license, 
							int nlicense) throws IOException {

        if (log != null && mkv.isLevelEnabled(100))
        {
            log.add(100, "PSH::AuthenticatedLicenseRequest OUT token {" + (token != null ? "yes" : "no") + "} license {" + license + "} nlicense {" + nlicense + "}");
        }
    	
    	connection.sendLicenseRequest(token,license,nlicense);
    }

    final void sendUnlicenseRequest(String token, 
									String license, 
									int nlicense) throws IOException
									{
   if (log != null && mkv.isLevelEnabled(100))
   {
       log.add(100, "PSH::AuthenticatedUnLicenseRequest OUT token {" + (token != null ? "yes" : "no") + "} license {" + license + "} nlicense {" + nlicense + "}");
   }

		connection.sendLicenseRelease(token,license,nlicense);}

    final void sendAuthenticatedRegistration(String User,
											 String Comp,
											 String Host,
											 int port,
											 String Type,
											 int vers,
											 int applVers,
											 boolean routing,
											 String config,
											 String pubkey,
											 String hwinfo,
											 int pid,
											 String services,
											 int regmask,
											 boolean bridge,
											 boolean onBehalfOf,
											 String token) throws IOException
	{
	      if (log != null && mkv.isLevelEnabled(100))
	      {
	          log.add(100, "PSH::AuthenticatedRegistrationReq OUT token {" + (token != null ? "yes" : "no") + "} Comp {" + Comp + "}");
	      }
	   
	   connection.sendSessionLogin(User, Comp, Host, port, Type, vers, applVers, routing, config,
					   pubkey, hwinfo, pid, services, regmask, bridge,
					   onBehalfOf, token);
	}

    /** 
     * Registers the component using an authentication token.
     *  
     * @param requestId - identifies the current message
     * @param authenticationToken - the result of the authentication request
     * @param compName - the component name
     * @param appVersion - component version
     * @param apiVersion - the version of the MKV API
     * @param hwInfo - a value which identifies the component instance
     * 
     * @throws IOException
     */
	public void sendRegistrationRequest(
			int requestId, 
			String authenticationToken,
			String compName,
			String appVersion,
			String apiVersion,
			String hwInfo) throws IOException {
		
	      if (log != null && mkv.isLevelEnabled(100)){
	    	  log.add(100, "PSH::RegistrationRequest OUT requestId {" + requestId + "} authenticationToken {" + (authenticationToken != null ? "yes" : "no") + "} compName {" + compName + "} appVersion {" + appVersion + "} apiVersion {" + apiVersion + "} hwInfo {" + hwInfo + "}");
	      }
	      
	      Map<String, String> requestParameters = new HashMap<String,String>();

    	requestParameters.put("AuthToken", authenticationToken);
    	requestParameters.put("CompName", compName);
    	requestParameters.put("AppVersion", appVersion);
    	requestParameters.put("ApiVersion", apiVersion);
    	// Unlike the authentication requests, the key here is "HwInfo" and it is put even when
    	// null. Map keys are case-sensitive, so the two spellings are different keys.
    	requestParameters.put("HwInfo", hwInfo);
    	// Config, Services and RegMask are sent as fixed values in this request.
    	requestParameters.put("Config", "DEF");
    	requestParameters.put("Services", "");
    	requestParameters.put("RegMask", "");

    	connection.sendRequestStatusParams(requestId, requestParameters);
	}

public void sendUnregistrationRequest(
		int requestId, 
		String authenticationToken,
		String component) throws IOException {
	
		if (log != null && mkv.isLevelEnabled(100)){
			log.add(100, "PSH::UnregistrationRequest OUT requestId {" + requestId + "} authToken {"  + (authenticationToken != null ? "yes" : "no") + "} compName {" + component + "}");
    }
    
    Map<String, String> requestParameters = new HashMap<String,String>();
   	
    requestParameters.put("AuthToken", authenticationToken);
    requestParameters.put("CompName", component);
   	
   	connection.sendReplyStatusParams(requestId, requestParameters);
}

    final void sendAuthenticatedUnregistration(String token, String Comp) throws IOException
{
        if (log != null && mkv.isLevelEnabled(100)){
            log.add(100, "PSH::AuthenticatedUnRegistrationReq OUT token {" + (token != null ? "yes" : "no") + "} Comp {" + Comp + "}");
        }
        connection.sendTokenRequest(token, Comp);
    }
    
	
	final void notifyComponents(String notify_comp)
	{
	   // Works on a copy, so entries can be nulled out without touching the client manager's
	   // array.
	   MkvConnection[] conns = 
	      (MkvConnection[])((MkvConnection[])mkv.getPlatform().
	      getClientManager().getConnections().clone());
	   
	   boolean doDownload = false;
	   
	   /*
	    * Keep only the connections that should receive the notification.
	    */
	   synchronized (publishManager)
	   {
		   for (int i = 0; i < conns.length; i ++)
		   {
		      MkvConnection conn = conns[i];
		      // Skips this connection, connections with dataReady set, the component being
		      // notified and connections already routed from it. Skipped slots become null.
		      if (conn == this || 
		            conn.dataReady || 
		            conn.getRemoteComponent().equals(notify_comp) || 
		               publishManager.isRoutedFrom(conn, remoteComponent, notify_comp))
		      {
		         conns[i] = null;
		         continue;
		      }
		      doDownload = true;
		   }
	   }
	   	   
	   // sendIdle is called only when at least one connection passed the filter.
	   if (doDownload)
	   {
	      publishManager.sendIdle(conns, "ALL", notify_comp, remoteComponent);
	   }
	}
	
	boolean isRouter()
	{
		// The result is fixed once the remote component is known. Until then this returns false
		// and checks again on the next call.
		if (!componentChecked && null != remoteComponent)
		{
			MkvComponent component = mkv.getPlatform().getComponent(remoteComponent);
			if (null != component)
			{
				initialized = "ROUTER_M".equals(component.getType()) || "ION_WEB_SERVER".equals(component.getType())  || "ION_WEB_STREAMING".equals(component.getType());	
				componentChecked = true;
			}
		}
		return initialized;
	}
	
   public String getLocalAddress()
   {
      return kind;
   }
   
   public String getLocalHost()
   {
       return extraInfo;
   }

   public int getQueuedCount()
   {
      return connection.getMaxSize();
   }
   
   boolean isProtocolReady()
   {
      return connection.isWritable();
   }
   
   public void setCipherSuite(String cipherSuite)
   {
      this.cipherSuite = cipherSuite;
   }
   
   public boolean isLocalInterface(InetAddress address)
   {
      // Loopback and wildcard addresses count as local without an interface lookup. A lookup that
      // throws counts as not local.
      if (address.isLoopbackAddress() || address.isAnyLocalAddress())
         return true;
      
      try
      {
         return NetworkInterface.getByInetAddress(address) != null;
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   int getConnectionState()
   {
      return throttleTick;
   }
   
   boolean isReady()
   {
      return enabled;
   }
   
   boolean isUltraLowLatency()
   {
      return outbound;
   }
   
   void setUltraLowLatency(boolean lowLatency)
   {  
	   outbound = lowLatency;
   }

   void setCongested(boolean congested)
   {
      this.congested = congested;
   }
   
   void onPermanentFailure(long error, Throwable t)
   {
      // Acts only while ultra-low-latency is on. Clearing the flag first means later failures
      // return here without reporting again, and the connection stays on TCP/IP.
      if (!outbound) return;
      outbound = false;
      if (dispatcher != null)
      {
         dispatcher.setUltraLowLatency(false);
      }
      if (t != null)
         t.printStackTrace();
      String errorString = "Packet permanent failure RemoteComponent " + "{" + remoteComponent + "} Code {" + error + "}, fallback to TCP/IP";
      if (log != null && mkv.isLevelEnabled(100)){
         log.add(100, "PSH::UltraLowLatency " + errorString, t);
      }

      try
      {
         mkv
          .getPlatform()
          .sysMessage(
                  200,
                  "UltraLowLatency " + errorString);
      }
      catch (Exception e)
      {
         // A failed system message is only logged; the fallback has already taken effect.
         if (log != null && mkv.isLevelEnabled(100)){
            log.add(100, "PSH::UltraLowLatency Failed to send SysMessage",
                  e);
         }
      }
   }

   int routeRecord(MkvRecord rec, MkvConnection conn, int[] mask, boolean congested, int throttleTick,
		   boolean snapshot, TimestampHolder eventTime) throws MkvTypeNotFoundException {
	   return pool.enqueue(rec, conn, mask, congested, throttleTick, snapshot, eventTime);
   }
   
   void wakeSender()
   {
      dispatcher.incMsgRecDisc();

      sender.wakeUp();
   }

   interface ConnectionListener {
	   void reset();
	   
	   RecordFilter createFilter(boolean routeL2, boolean routeL1, int type, int furtherDerivations);

	   void onResult(int error, int response);
   }

   interface RecordFilter {
	   boolean accept(com.selvolix.utils.MkvDataOutput args, MkvRecord rec, int[] mask, boolean derivedMashup) throws IOException;
   }

   public class ObjectBuilder implements com.selvolix.decoder.MessageListener
   {
	  private final com.selvolix.decoder.RecordBuffer decoder = 
		 new com.selvolix.decoder.RecordBuffer();
	  private final com.selvolix.utils.MkvDataOutput lengthArgs = 
		 new com.selvolix.utils.MkvDataOutput(MkvConnection.this.mkv);
	  
	  void logObject(int level,
					  MkvObject obj,
					  com.selvolix.utils.AsciiBuffer name,
					  int lookup_id,
					  String prefix)
	  {
		 // A null obj means the lookup failed, so the received name is added to the log line.
		 if (obj == null)
		 {
			prefix = prefix + "[not-found name=" + name + 
			   ",lookup_id=" + lookup_id + "] ";
		 }
		 else
		 {
			prefix = prefix + "[lookup_id=" + lookup_id + "] ";  
		 }
		 logObjectPrefix(level, obj, prefix);
	   }
	   
	   void logObjectPrefix(int level,
							 MkvObject obj, 
							 String prefix)
	   {
		  if (log  == null || !mkv.isLevelEnabled(level))
		  {
			 return;
		  }
		  String s = prefix + (obj == null ? "" :
			 obj.name + (obj.valid ? " " : " [not valid] ") + 
			 "[local_id=" + obj.getLocalId() + "]");
		  log.add(level, s);
	   }
	  
	MkvObject buildObject(
								com.selvolix.utils.AsciiBuffer objname_buf,
								com.selvolix.utils.AsciiBuffer compname_buf,
								com.selvolix.utils.AsciiBuffer origname_buf,
								com.selvolix.utils.AsciiBuffer descr_buf,
								byte type, 
								byte start,
								byte dwl,
								com.selvolix.utils.AsciiBuffer help_buf,
								com.selvolix.utils.AsciiBuffer pkg_buf,
								int checksum, 
								int tstamp,
								byte tunneledType,
								int obj_id, 
								String objname, 
								String compname, 
								String origname, 
								String descr, 
								byte optimizedCall) throws MkvException {
		MkvObject res = null;
		
		/*
		 * Descriptor: two-char return type, a flag char, then the fields
		 * (two-char type and name) ended by ',' and the return fields ended by ';'.
		 */
		int nf = 0;
		int nrf = 0;
		int sl = descr.length();
		// Counts the ',' after the three-char header: for "XXfAAone,BBtwo,CCres;" this gives nf =
		// 2. A descriptor shorter than three chars fails below at charAt(2).
		for (int i = 3; i < sl; nf++)
		{
			int si = descr.indexOf(',', i);
			if (si < 0)
				break;
			i = si + 1;
		}
		// Counts ';' from the same start, giving nrf = 1 for the example above. Names may contain
		// neither ',' nor ';', and every ',' must come before the return fields.
		for (int rc = 3; rc < sl; nrf++)
		{
			int si = descr.indexOf(';', rc);
			if (si < 0)
				break;
			rc = si + 1;
		}
		MkvFieldType[] types = new MkvFieldType[nf];
		String[] fields = new String[nf];
		MkvFieldType[] rtypes = new MkvFieldType[nrf];
		String[] rfields = new String[nrf];
		
		int first = 3;
		int last = 0;
		MkvFieldType rettype = com.selvolix.utils.FieldTypeCodes.fromCode(descr.substring(0, 2));
		// Each field is a two-char type code then the name up to the next ','. Starting from first
		// = 3, this yields "AA" and "one", then from first = 9 it yields "BB" and "two".
		for (int idx = 0; idx < nf; idx++)
		{
			last = descr.indexOf(',', first);
			types[idx] = com.selvolix.utils.FieldTypeCodes.fromCode(descr.substring(first, first + 2));
			fields[idx] = descr.substring(first + 2, last);
			first = last + 1;
		}
		// This must run after the field loop because it resumes from the position the field loop
		// left in first, 15 in the example, yielding "CC" and "res".
		for (int idx = 0; idx < nrf; idx++)
		{
			last = descr.indexOf(';', first);
			rtypes[idx] = com.selvolix.utils.FieldTypeCodes.fromCode(descr.substring(first, first + 2));
			rfields[idx] = descr.substring(first + 2, last);
			first = last + 1;
		}
		
		// Both variadic flags are read from the same third character.
		boolean isVarArg = com.selvolix.utils.FieldTypeCodes.isTypeMarker(descr.charAt(2));
		boolean isRVarArg = com.selvolix.utils.FieldTypeCodes.hasVectorFlag(descr.charAt(2));	
		// Only types 2, 3 and 5 build an object; any other value returns null.
		switch (type)
		{
		case 2:
			res = new MkvView(mkv, objname, compname, origname, fields, tstamp);
			break;
		case 3:
			res = new MkvType(mkv, objname, compname, origname, fields, types,  tstamp, true);
			((MkvType)res).setDescriptorHash(checksum);
			break;
		case 5:
			res = new MkvFunction(mkv, objname, compname, origname, rettype, isVarArg,
										fields, types, isRVarArg, rfields, rtypes, help_buf.toString(),
										pkg_buf.toString(), null, tstamp, (optimizedCall != 0 ? true : false)) ;
			break;
    	}
		return res;
	}

	/**
	 * With recordsets in use, a name is refused once a recordset already covers its prefix;
	 * otherwise it is always allowed.
	 */
	private boolean isPublishAllowed(String objname) {
		boolean allowPublish = true;
		
		if(mkv.useRecordSet) {
			CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(objname);
			MkvRecordset recordset = publishManager.getMkvRecordset(recordsetName);
			allowPublish = (recordset == null ? true : false);
		}
		return allowPublish;
	}

	MkvObject createObject(
			com.selvolix.utils.AsciiBuffer objname_buf,
			com.selvolix.utils.AsciiBuffer compname_buf,
			com.selvolix.utils.AsciiBuffer origname_buf,
			com.selvolix.utils.AsciiBuffer descr_buf,
			byte type, 
			byte start,
			byte dwl,
			com.selvolix.utils.AsciiBuffer help_buf,
			com.selvolix.utils.AsciiBuffer pkg_buf,
			int checksum, 
			int tstamp,
			byte tunneledType,
			int obj_id, 
			String objname, 
			String compname,
			String origname, 
			String descr, 
			byte allowRouterToAcceptAllSubscriptions,
			com.selvolix.utils.AsciiBuffer mqSubscriber_buf 
			) throws MkvException 
	{
		MkvObject res = null;
		// tunneledType 10 is a pattern, 11 a recordset and anything else a record. A rejected
		// object returns null and is only logged.
		if (tunneledType == 10)
		{
			boolean allowPublish = isPublishAllowed(objname);
			
			if(allowPublish) {
				res = new MkvPattern(mkv, objname, compname, origname, descr, tstamp);
			} else {
				//recordset: pattern not allowed
				if (log != null && mkv.isLevelEnabled(100)){
					log.add(100, "PSH::Publish   IN  [ADD][DSC] <-- " + remoteComponent + " " + objname);
				}
			}
		}
		else if (tunneledType == 11)
		{
			boolean allowRSPublish = true;
			
			// A recordset is accepted only when recordsets are in use and none of its records is
			// already published; without useRecordSet it is always refused.
			if(mkv.useRecordSet) {
				CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(objname);
				allowRSPublish = !publishManager.hasRecordsInRecordset(recordsetName);
			} else {
				allowRSPublish = false;
			}
			
			if(allowRSPublish) {
				res = new MkvRecordset(mkv, objname, compname, origname, descr, tstamp, allowRouterToAcceptAllSubscriptions != 0);
				if (log != null && mkv.isLevelEnabled(100)){
					log.add(100, "PSH::Publish   IN  [ADD][RECORDSET] <-- " + remoteComponent + " " + objname + " subHandling: " + (allowRouterToAcceptAllSubscriptions != 0 ? "router" : "publisher"));
				}
			} else {
				//recordset: recordset not allowed
				if (log != null && mkv.isLevelEnabled(100)){
					log.add(100, "PSH::Publish   IN  [ADD][DSC] <-- " + remoteComponent + " " + objname);
				}
			}
		}
		else
		{
			boolean allowRecPublish = isPublishAllowed(objname);
			if(allowRecPublish) {
				res = new MkvRecord(mkv, objname, compname, origname, descr, tstamp);
				/*
				 * recordset: look up the record created through a recordset
				 */
				MkvRecord viaRecordset = publishManager.removeRecord((CharSequence) objname);
				if (viaRecordset != null) {
					((MkvRecord)res).updateFrom(viaRecordset);
				}

				// An empty buffer leaves the MQ subscriber unset.
				if (mqSubscriber_buf.length() > 0) {
					((MkvRecord)res).setMqSubscriber(mqSubscriber_buf.toString());
				}				
			} else {
				/*
				 * Object contained in a recordset. Check if there are subscription and update the
				 * recordset
				 */
				MkvRecord record = publishManager.getRecordByName((CharSequence) objname);
				// The record is not published on its own, so its existing subscribers are
				// registered on the covering recordset with this component's name as the path.
				if(record != null && record.subscribers != null) {
					CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(objname);
					MkvRecordset recordset = publishManager.getMkvRecordset(recordsetName);
					
					if(recordset != null) {
						com.selvolix.utils.AsciiBuffer path = new com.selvolix.utils.AsciiBuffer();
						path.setChars(mkv.getProperties().getComponentName());
						for(SubscriberEntry sub: record.subscribers) recordset.updateSubscription(objname, sub.copyMask(), true, path, (MkvRecordListener) sub.getHandle());
					}
				}

				if (log != null && mkv.isLevelEnabled(100)){
					log.add(100, "PSH::Publish   IN  [ADD][DSC] <-- " + remoteComponent + " " + objname);
				}
			}
		}
		return res;
	}   
	
   }
   
}
