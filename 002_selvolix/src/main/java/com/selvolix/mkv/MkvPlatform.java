package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult;
import com.selvolix.mkv.enums.MkvOnBehalfOfUnRegistrationResult;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.events.MkvAuthenticatedLicenseListener;
import com.selvolix.mkv.events.MkvAuthenticationListener;
import com.selvolix.mkv.events.MkvCheckTokenCompletionListener;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvGenericAuditAvailabilityListener;
import com.selvolix.mkv.events.MkvGenericAuditEvent;
import com.selvolix.mkv.events.MkvGenericAuditListener;
import com.selvolix.mkv.events.MkvOnBehalfOfRegistrationListener;
import com.selvolix.mkv.events.MkvOnBehalfOfUnRegistrationListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.table.ST_PROBE_Record;
import com.selvolix.utils.KeyValueStringBuilder;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.StringHashMap;
import com.selvolix.utils.stat.MkvStatisticsFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Platform-level services of an Mkv instance: registration with the CS,
 * client connections, components, users and groups, system messages,
 * end-to-end delay samplers, on-behalf-of registration and generic audit events.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPlatform {

  private final Mkv mkv;
  private final MkvTableManager table;
  private final MkvConnectionManager connection_manager;
  private MkvRegistrationStatus status = MkvRegistrationStatus.TRYING;
  private StringHashMap namesdb = new StringHashMap();
  private HashMap<String,MkvE2EDelaySampler> custom_delays = new HashMap<String, MkvE2EDelaySampler>();

  /**
   * Priority for a log message of fatal level. Fatal messages are those relative
   * to conditions that make component not usable at all.
   */
  public static final int SYS_FATAL_code = 0;

  /**
   * Priority for a log message of error level. Error messages are those relative
   * to conditions that make application not reliable for all users.
   */
  public static final int SYS_ERROR_code = 100;

  /**
   * Priority for a log message of warning level. Warning messages are those relative
   * to conditions that will prevent application to work properly for some
   * user combination.
   */
  public static final int SYS_WARNING_code = 200;

  /**
   * Priority for a log message of information level. Information messages are those relative
   * to common operational matters.
   */
  public static final int SYS_MESSAGE_code = 300;

  
  
  /**
   * Valid identifiers are 1 to 64 characters long and contain no '/'; null is invalid.
   */
  public static boolean CheckIdentifier(String name) {
    if (name == null)
      return false;

    if ((name.length() == 0) || (name.length() > 64))
      return false;

    for (int i = name.length()-1; i >= 0; i--) {
    	char c = name.charAt(i);
    	if(c == '/')
          return false;
    }
  
    return true;
  }

  
  private static final Integer ZERO = new Integer(0);
  
  // Per-thread flush block state: the null key holds the nesting depth of
  // the current flush block, every other entry maps a connection to itself
  // and marks it to be flushed when the block ends.
  private static final ThreadLocal conns = new ThreadLocal() {
    protected synchronized Object initialValue() {
      IdentityHashMap res = new IdentityHashMap();
      return res;
    }
  };

  private static final ThreadLocal<List<MkvConnection>> conns_list = new ThreadLocal<List<MkvConnection>>() {
    protected synchronized List<MkvConnection>  initialValue() {
    	ArrayList<MkvConnection> res = new ArrayList<MkvConnection>();
      return res;
    }
  };
  
  
  /**
   * Opens a flush block on this thread. An empty map means no block is open. The first call stores
   * depth 0 under the null key and drops any stale list; each nested call adds one, so two calls
   * leave depth 1.
   */
  public void startFlushBlock() {
    IdentityHashMap connsmap = (IdentityHashMap) conns.get();
    List<MkvConnection> connslist = (List<MkvConnection>) conns_list.get();
	if (!connsmap.isEmpty()) {
		Integer sl = (Integer) connsmap.get(null);
		connsmap.put(null, new Integer(sl.intValue() + 1));
	} else {
		connslist.clear();
		connsmap.put(null, ZERO);
	}  
  }

  /**
   * Outside a flush block this does nothing. Inside one, each connection is recorded once by
   * identity. The list keeps the order in which connections were first added, and that is the
   * order in which they are flushed.
   */
  void addConnection2FlushBlock(MkvConnection a) {
    IdentityHashMap connsmap = (IdentityHashMap) conns.get();
    if (connsmap.isEmpty())
      return;
    if (!connsmap.containsKey(a)) {
      List<MkvConnection> connslist = (List<MkvConnection>) conns_list.get();
      connsmap.put(a, a);
      connslist.add(a);
    }
  }

  private final boolean tcp_synchsend;
  
  public void endFlushBlock() {
    endFlushBlock(tcp_synchsend);
  } 
  
  /**
   * Every listed connection is flushed. One whose flush throws IOException is closed instead, and
   * the rest are still flushed. Ending a nested block flushes and forgets all connections added so
   * far, not just those added inside the inner block.
   */
  public void endFlushBlock(boolean tcpsynch) {
    IdentityHashMap connsmap = (IdentityHashMap) conns.get();
    List<MkvConnection> connslist = (List<MkvConnection>) conns_list.get();

	if (!connslist.isEmpty()) {
		int len = connslist.size();
		for (int i = 0; i < len; i++) {
			MkvConnection c = (MkvConnection) connslist.get(i);
			if (c != null) {
				try {
					c.flush(tcpsynch);
				} catch (IOException e) {
					c.close();
				}
			}
		}
	} 
    
	// The depth is read before clearing. With depth 1 the map is left holding depth 0, so the
	// outer block stays open. With depth 0, or no block, the map stays empty and the block is
	// closed. Example: start, start, end, end gives depths 0, 1, 0, then no block.
	Integer sl = (Integer) connsmap.get(null);
    connsmap.clear();
    connslist.clear();
    
    if (sl != null && sl.intValue() > 0)
      connsmap.put(null, new Integer(sl.intValue() - 1));
  }
  
  /**
   * Interns names so that equal names share one String instance, and the first name seen becomes
   * the shared one. The lock makes lookup and insert one step, so two threads cannot store
   * different instances.
   */
  final String getFlyweightName(String name) {
    synchronized (namesdb) {
      String res = (String) namesdb.get(name);

      if (res == null) {
        res = name;
        namesdb.put(res, res);
      }
      
      return res;
    }
  }

  /**
   * Same as above, but the buffer is turned into a String only on a miss.
   */
  final String getFlyweightName(MkvStringBuffer name) {
    synchronized (namesdb) {
      String res = (String) namesdb.get(name);

      if (res == null) {
        res = name.toString();
        namesdb.put(res, res);
      }

      return res;
    }
  }

  // The probes are read from a copy of the samplers taken under the map's own lock. This object's
  // lock is not taken: createE2EDelaySampler holds it while it calls into ST_PROBE, which calls
  // this method.
  final byte[][] getProbes() {
    MkvE2EDelaySampler[] samplers;
    synchronized (custom_delays) {
      samplers = custom_delays.values().toArray(new MkvE2EDelaySampler[custom_delays.size()]);
    }
    // The array has one slot per sampler, but only changed probes are stored, packed at the front.
    // With three samplers and one changed probe the result is {bytes, null, null}, so readers must
    // stop at or skip nulls.
    byte[][] res = new byte [samplers.length][];
    int i=0;
    try { 
    	for(MkvE2EDelaySampler e2edl: samplers){
			ST_PROBE_Record probe = e2edl.getProbe();
			if (probe.changed()) {
		    	res[i++] = probe.toByteArray();
			}
    	}
    }catch (ConcurrentModificationException e){
    }

    return res;
  }
  
  MkvPlatform(Mkv mkv) {
    this.mkv = mkv;
    // Only a dtsyncsend value of 1 turns on synchronous TCP send for endFlushBlock(); any other
    // value leaves it off.
    tcp_synchsend = mkv.getProperties().getIntProperty("dtsyncsend") == 1;
    table = new MkvTableManager(mkv);
    connection_manager = new MkvConnectionManager(mkv, this);
  }

  void start() {
    connection_manager.start();
    mkv.getPublishManager().addPublishListener(new LocalListener());
  }

  void onShutdown() {
    table.onShutdown();
  }

  void destroy() {
    connection_manager.closeAll();
  }

  MkvTableManager getTableManager() {
    return table;
  }

  MkvConnectionManager getConnectionManager() {
    return connection_manager;
  }

  void setRegistrationStatus(MkvRegistrationStatus s) {
    status = s;
  }

  void blockRemoteAccess(String comp) {
    connection_manager.blockRemoteAccess(comp);
  }

  void allowRemoteAccess(String comp) {
    connection_manager.allowRemoteAccess(comp);
  }

  void routeRegister(MkvComponent comp) {
    MkvConnection cs = connection_manager.getCSConnection();

    if (cs != null) {
      cs.routeRegReq(comp);
    }
  }

  void routeUnregister(String comp) {
    MkvConnection cs = connection_manager.getCSConnection();

    if (cs != null) {
      cs.routeUnRegReq(comp);
    }
  }
  
  
  /**
   * <p>
   * Starts the authenticated registration process for the given credentials.
   * </p>
   * @see com.selvolix.mkv.events.MkvAuthenticationListener
   * 
   * @param credentials
   * 				The Object storing all the informations relative to authentication
   * @param lner
   * 				The Listener to which authentication result will be reported
   * 
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  boolean  authenticateComponent(MkvAuthenticationCredentials credentials, MkvAuthenticationListener lner){
    mkv.checkValidity();
    return mkv.doAuthentication(credentials,lner,"");
  }
  
  
  /**
   * Register the component using the default connection QoS.
   *
   * @see MkvProperties#getDefaultConnectionQoS
   *
   * @throws MkvPlatformShuttingDownException if Mkv instance is
   *  destroyed.
   */
  public boolean register() {
    mkv.checkValidity();
    return mkv.doRegister(mkv.getProperties().getDefaultConnectionQoS());
  }

  boolean register(MkvConnectionQoS qos) {
    mkv.checkValidity();
    return mkv.doRegister(qos);
  }

  /**
   * The status the register request.
   *
   * @see com.selvolix.mkv.enums.MkvRegistrationStatus
   *
   */
  public MkvRegistrationStatus getRegistrationStatus() {
    return status;
  }

  /**
   * Attach a listener to service register request events.
   * 
   * @param lner the listener
   * 
   * @throws NullPointerException
   *        when listener is null.
   */
  public void addPlatformListener(MkvPlatformListener lner) {
    if (lner == null)
      throw new NullPointerException();
    mkv.getEventDispatcher().add(lner);
  }

  /**
   * Detach a listener from service register request events.
   * 
   * @param lner the listener
   * 
   * @throws NullPointerException
   *        when listener is null.
   */
  public void removePlatformListener(MkvPlatformListener lner) {
    if (lner == null)
      throw new NullPointerException();
    mkv.getEventDispatcher().del(lner);
  }

  
  /**
   * Get the reference to a component given its name.
   * 
   * @return the component or null if the associated component does not exist.
   * 
   * @throws NullPointerException if name is null.
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public MkvComponent getComponent(String name) {
    if (name == null)
      throw new NullPointerException();
    mkv.checkValidity();
    return table.cs_components.getComponent(name);
  }

  /**
   * Return a collection of components currently registered.
   * 
   * @return the collection of components.
   * 
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public Collection getComponents() {
    mkv.checkValidity();
    return table.cs_components.getComponents();
  }

  boolean isComponentDaemon(String component) {
    mkv.checkValidity();
    return table.cs_components.isComponentDaemon(component);

  }

  /**
   * Return the user that corresponds with the given name. 
   * 
   * @param name The user's name.
   * 
   * @return the user or null if the user does not exist.
   * 
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public MkvUser getUser(String name) {
    mkv.checkValidity();
    return table.cs_users.getUser(name);
  }
  
  /**
   * Return the user that corresponds with the given id. 
   * 
   * @param id The user's id.
   * 
   * @return the user or null if the user does not exist.
   * 
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public MkvUser getUser(int id) {
    mkv.checkValidity();
    return table.cs_users.getUser(id);
  }
  
  /**
   * Return a collection of all the users the local MKV client is aware of. 
   * 
   * @return the collection of users.
   * 
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public Collection getUsers() {
    mkv.checkValidity();
    return table.cs_users.getUsers();
  }

  Collection getUsersByIds(Collection ids) {
    return table.cs_users.mapIds2Users(ids);
  }

  /**
   * Return the group that corresponds with the given name.
   * 
   * @param name the group's name.
   * 
   * @return the group or null if the group does not exist.
   * 
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public MkvGroup getGroup(String name) {
    mkv.checkValidity();
    return table.cs_groups.getGroup(name);
  }

  /**
   * Return the group that corresponds with the given id. 
   * 
   * @param id the group's id.
   * 
   * @return the group or null if the group does not exist.
   * 
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public MkvGroup getGroup(int id) {
    mkv.checkValidity();
    return table.cs_groups.getGroup(id);
  }

  /**
   * Return a collection of all the groups the local MKV client is aware of. 
   * 
   * @return the collection of groups.
   * 
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public Collection getGroups() {
    mkv.checkValidity();
    return table.cs_groups.getGroups();
  }
  
  Collection getGroupsByIds(Collection ids) {
    return table.cs_groups.mapIds2Groups(ids);
  }
  
  /**
   * Disconnects the client connection for the relative component.
   * 
   * @param component The name of the client component to disconnect.
   * 
   * @return <code>true</code> if connection is present, otherwise <code>false</code>.
   * 
   * @throws NullPointerException if component is null.
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public boolean deleteClient(String component) {
    // The null check comes before checkValidity, so a null component throws NullPointerException
    // even after destroy.
    if (component == null)
      throw new NullPointerException();
    mkv.checkValidity();
    return connection_manager.del(component);
  }

  public void createClient(String component, MkvConnectionDir direction,
      MkvConnectionQoS qos) throws MkvException {
    connect(component, direction, true, qos);
  }

  /**
   * Requests for a connection with a component, using the default connection 
   * QoS.
   *
   * @param component the component name
   * @param direction the direction of the connection
   * 
   * @see MkvProperties#getDefaultConnectionQoS
   * 
   * @throws MkvException
   *     if the component name is not valid
   * @throws NullPointerException
   *     if component or direction is null.
   */
  public void createClient(String component, MkvConnectionDir direction) throws MkvException {
	connect(component, direction, true, mkv.getProperties().getDefaultConnectionQoS());
  }
  
  /**
   * Requests a connection with a component.
   *
   * @throws MkvException if the direction is UNKNOWN, the component name is not
   *  connectable or a connection to the component was already requested
   * @throws NullPointerException if component, direction or qos is null.
   */
  void connect(String component, MkvConnectionDir direction, boolean isLocal,
		  MkvConnectionQoS qos) throws MkvException {
	// Argument checks come before checkValidity, so bad arguments throw NullPointerException or
	// MkvException even after destroy. Refused names are this component's own name, "" and "CS".
	if (component == null ||
		direction == null ||
		qos == null)
			throw new NullPointerException();
	    if (direction == MkvConnectionDir.UNKNOWN)
          	throw new MkvException("Invalid direction UNKNOWN");
		if ((component.equals(mkv.getProperties().getComponentName())) ||
		    (component.equals("")) ||
		    (component.equals("CS"))) {
			throw new MkvException("\"" + component + "\" is not a connectable component");
		}

	mkv.checkValidity();
    MkvConnectionRequest creq = new MkvConnectionRequest(mkv, component, direction, isLocal, qos);
    // A second request for a component that was already requested fails here instead of replacing
    // the first.
    if (!connection_manager.add(creq))
      throw new MkvException("Connection to " + component + " already requested");
  }

  /**
   * Sends a SysMessage to the CS.
   * 
   * @param level Level of the SysMessage (
   * {@link #SYS_FATAL_code}, {@link #SYS_ERROR_code}, {@link #SYS_WARNING_code} 
   * {@link #SYS_MESSAGE_code}).
   * 
   * @param message The text of the SysMessage.
   * 
   * @throws MkvException if the client component is not registered.
   * @throws NullPointerException if message is null.
   * @throws com.selvolix.mkv.exceptions.MkvPlatformShuttingDownException if Mkv instance is
   * destroyed.
   */
  public void sysMessage(int level, String message) throws MkvException {
    if (message == null)
      throw new NullPointerException();
    mkv.checkValidity();
	// Any failure, including a missing CS connection, is logged at error level and reported as
	// "Not registered".
	try {
	  MkvConnection cs = connection_manager.getCSConnection();
	  cs.writeSysMsg(level, MkvDate.getLTimestamp(), message);
	}
    catch (Exception e) {
      if (mkv.checkLog(100))            
    	mkv.log.add(100, "PSH::ERROR SysMsg: " + level + "," + message + 
          " cannot be sent. Component not registered");
	  throw new MkvException("Not registered");
	}
  }
  
  /**
   * Creates an {@code MkvE2EDelaySampler} instance with the given 
   * origin and adds its probe to the ST.PROBE table.
   * 
   * @param orig the origin of the sampler.
   * 
   * @return the instance of the class. null when an instance for the origin
   * already exists.
   * 
   * @throws NullPointerException if orig is null
   */
  public synchronized MkvE2EDelaySampler createE2EDelaySampler(String orig) throws NullPointerException{
	  if(orig == null)
		  throw new NullPointerException();
	  
	  // The sampler is built before the duplicate check. For a duplicate origin it is dropped,
	  // null is returned, and the existing sampler stays registered.
	  MkvE2EDelaySampler res = new MkvE2EDelaySampler(orig, mkv);
	  if(custom_delays.containsKey(orig))
		  return null;
	  
	  // The map is updated under this object's lock, the same lock that getE2EDelaySampler takes.
	  synchronized (custom_delays) {
		  custom_delays.put(orig, res);
	  }
	  // add the probe in the ST.PROBE table
	  getTableManager().st_probe.addProbe(res.getProbe().toByteArray());
	  
	  return res;
	  
  }
  
  /**
   * Retrieves the {@code MkvE2EDelaySampler} instance created for the given 
   * origin, if present.
   * 
   * @param orig the origin of the sampler.
   * 
   * @return the {@code MkvE2EDelaySampler} for the origin, null otherwise
   * 
   * @throws NullPointerException if orig is null
   */
  public synchronized MkvE2EDelaySampler getE2EDelaySampler(String orig) throws NullPointerException{
	  if(orig == null)
		  throw new NullPointerException();
	  
	  MkvE2EDelaySampler res = (MkvE2EDelaySampler)custom_delays.get(orig);
	  
	  return res;
    
  }
  
  private final HashMap<String, MkvAuthenticatedRegistrationListener> pendingAuthenticatedRegistrationRequests =
      new HashMap<String, MkvAuthenticatedRegistrationListener>();

  MkvAuthenticatedRegistrationListener
      removeAuthenticatedRegistrationRequest(String token) {
    synchronized (pendingAuthenticatedRegistrationRequests) {
      return ((MkvAuthenticatedRegistrationListener) pendingAuthenticatedRegistrationRequests
          .remove(token));
    }
  }

  void clearAuthenticatedRegistrationRequest() {
    synchronized (pendingAuthenticatedRegistrationRequests) {
      pendingAuthenticatedRegistrationRequests.clear();
    }
  }

  /**
   * Sends an authenticated registration request and keeps lner under the token until
   * removeAuthenticatedRegistrationRequest takes it. Returns false for a token that is already
   * pending or when sending fails; in both cases nothing is stored.
   */
  boolean sendAuthenticatedRegistrationReq(MkvConnection csConn, String User,
      String Comp, String Host, int Level, String Type, int Version,
      int ApplVersion, boolean remote, String Config, String PubKey,
      String HWInfo, int PID, String ADR, int IntLevel, 
      boolean authenticate, boolean onBehalfOf, String token,
      MkvAuthenticatedRegistrationListener lner) {
    synchronized (pendingAuthenticatedRegistrationRequests) {
      if (pendingAuthenticatedRegistrationRequests.containsKey(token))
        return false;

      // The send happens while the map lock is held, and the remove side takes the same lock. So a
      // reply matched by token cannot look up the map before the listener has been put.
      try {
    	  csConn.sendAuthenticatedRegistrationReq(User, Comp, Host, Level, Type,
    			  Version, ApplVersion, remote, Config, PubKey, HWInfo, PID, ADR, IntLevel, 
                  authenticate, onBehalfOf, token);
      }
      catch (IOException ioe) {
        return false;
      }
      pendingAuthenticatedRegistrationRequests.put(token, lner);
    }
    return true;
  }

  
  
  ////onBehalf /////////////////////////////
  private final HashMap<String, MkvAuthenticatedUnRegistrationListener> pendingAuthenticatedUnRegistrationRequests 
  = new HashMap<String, MkvAuthenticatedUnRegistrationListener>();


  interface MkvAuthenticatedUnRegistrationListener {
    /*
     * @param token The token used for the request to that callback 
     * was made
     * 
     * @param comp Name of the component that the registration is targeted
     * 
     * @param err the result code of the request
     */
    void onCall(String token, String comp, byte err);
  }

  interface MkvAuthenticatedRegistrationListener {
    void onCall(String token, String comp, byte err);
  }

  MkvAuthenticatedUnRegistrationListener
      removeAuthenticatedUnRegistrationRequest(String token) {
    synchronized (pendingAuthenticatedUnRegistrationRequests) {
      return ((MkvAuthenticatedUnRegistrationListener) pendingAuthenticatedUnRegistrationRequests
              .remove(token));
    }
  }

  /**
   * Same token rules as the registration request. With no user listener, null is stored under the
   * token. The token still counts as pending, and removing it returns null, just as for an unknown
   * token.
   */
  boolean
      sendAuthenticatedUnRegistrationReq(MkvConnection csConn,
            String component,
            String token,
            MkvOnBehalfOfUnRegistrationListener userLner) {
    
    MkvAuthenticatedUnRegistrationListener internalLner = null;
    if (userLner != null) {
    	// Converts the network code, and keeps exceptions thrown by the user listener from
    	// escaping; they are logged at error level.
    	internalLner = new MkvAuthenticatedUnRegistrationListener() {
      
    		public void onCall(String token, String compName, byte err) {
    			MkvOnBehalfOfUnRegistrationResult res = MkvOnBehalfOfUnRegistrationResult.getFromNetCode(err);
    			
    			try {
    				userLner.onCall(token, res);
    			} catch (Throwable t) {
    				if (mkv.checkLog(MkvPlatform.SYS_ERROR_code))
    					mkv.log.add(MkvPlatform.SYS_ERROR_code,
    					"PSH:ERROR Exception in user-defined listener", t);
    			}
    		} 
    	};
    }

    synchronized (pendingAuthenticatedUnRegistrationRequests) {
      if (pendingAuthenticatedUnRegistrationRequests.containsKey(token))
        return false;

      try {
        csConn.sendAuthenticatedUnRegistrationReq(token, component);
      }
      catch (IOException ioe) {
        return false;
      }
      pendingAuthenticatedUnRegistrationRequests.put(token, internalLner);
    }
    return true;
  }

  
  //////////////////////onBehalfOf////////////////////////////////
  class RegisterOnBehalfOfHelper {
    
    /**
     * Holds one on-behalf-of registration, chained as authentication, then license, then
     * registration. Each listener either starts the next step or reports the outcome to the user
     * listener.
     */
    final MkvAuthenticationCredentials credentials;
    final String license;
    final MkvOnBehalfOfRegistrationListener usrlner;

    /**
     * Exceptions from the user listener are logged at error level and not rethrown, so they never
     * propagate to the caller of onCall.
     */
    void notifyUserListener(MkvOnBehalfOfRegistrationResult res, String token) {
      try {
        usrlner.onCall(res, token);
      }
      catch (Throwable t) {
        if (mkv.checkLog(MkvPlatform.SYS_ERROR_code))
          mkv.log.add(MkvPlatform.SYS_ERROR_code, 
              "PSH:ERROR Exception in user-defined listener", t);
      }
    }
    
    final MkvAuthenticatedRegistrationListener rlner
      = new MkvAuthenticatedRegistrationListener() {
        // Third and last step. Codes not listed below report REGISTRATION_GENERIC_ERROR.
        public void onCall(String token, String compName, byte err) {
          // err is the registration response code sent by the CS
          MkvOnBehalfOfRegistrationResult res = MkvOnBehalfOfRegistrationResult.REGISTRATION_GENERIC_ERROR ;
          // Several CS codes share one result: 2 and 23 both report a bad user, and 3 and 24 both
          // report a bad password.
          if (err == 1)
            res = MkvOnBehalfOfRegistrationResult.REGISTRATION_SUCCESSFUL;
          else if (err == 5)
            res = MkvOnBehalfOfRegistrationResult.REGISTRATION_ALREADY_LOGGED;
          else if (err == 2
              || err == 23)
            res = MkvOnBehalfOfRegistrationResult.REGISTRATION_BAD_USER;
          else if (err == 3
              || err == 24)
            res = MkvOnBehalfOfRegistrationResult.REGISTRATION_BAD_PASSWORD;
          else 
            if (err == 18)
              res = MkvOnBehalfOfRegistrationResult.REGISTRATION_DAEMON_DISCONNECTED;
    
          notifyUserListener(res, token);
        }
      };

    /**
     * Second step. A license count other than exactly 1, a missing CS connection, or a
     * registration request that was not sent all release the license when a CS connection exists,
     * and then report REGISTRATION_LICENSE_ERROR.
     */
    final MkvAuthenticatedLicenseListener llner
      = new MkvAuthenticatedLicenseListener() {
        public void 
            onCall(String token, String license, int nlicenses, MkvLicenseError res) {
          MkvConnection csConn = connection_manager.getCSConnection();
          if (nlicenses == 1 &&
              csConn != null
              && sendAuthenticatedRegistrationReq(csConn, credentials.getUser(),
                  credentials.getComponent(), credentials.host, 0, license, credentials.version,
                  credentials.appVersion, false, "DEF", "pk", credentials.hwInfo, -1, "",
                  134217727,
                  true,
                  true,
                  token, rlner)) {
            return;
          }
          if (csConn != null) 
            mkv
                .getLicenseManager()
                .sendAuthenticatedUnLicenseRequest(csConn, token, license, 1, null);

          notifyUserListener(MkvOnBehalfOfRegistrationResult.REGISTRATION_LICENSE_ERROR,
                            token);
        }
      };


    final MkvAuthenticationListener alner
      = new MkvAuthenticationListener() {
        // First step. Only a granted authentication with a CS connection and a sent license
        // request goes on to the license step. Every other case ends here with one user
        // notification.
        public void onCall(String token, MkvAuthenticationResult res) {
          if (res == MkvAuthenticationResult.AUTHENTICATION_GRANTED) {
            MkvConnection csConn =  connection_manager.getCSConnection();
            if (csConn != null) {
              //check license with the daemon
              if (mkv.getLicenseManager().sendAuthenticatedLicenseRequest(csConn,
                  token, license, 1, llner)) 
                return; 
            }
          }
        
          MkvOnBehalfOfRegistrationResult onb_res;
        
          // map the authentication result code to the on-behalf-of result
          switch (res.intValue()) {
          case 2:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_ALREADY_LOGGED;
            break;
          case 4:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_BAD_USER;
            break;
    
          case 5:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_BAD_PASSWORD;
            break;
        
          case 6:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_DISABLEDUSER;
            break;
          case 7:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_DUPLICATEUSER;
            break;
        
          case 10:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED;
            break;
        
          case 11:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_ACCOUNT_EXPIRED;
            break;
          case 9:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_NEW_PASSWORD_REJECTED;
            break;
          case 8:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_PASSWORD_CHANGE_REQUIRED;
            break;
          case 12: 
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_DAEMON_DISCONNECTED;
            break;
          default:
            onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_GENERIC_ERROR;
            break;
          }
        
          notifyUserListener(onb_res, token);
        
        }
      };

    RegisterOnBehalfOfHelper(MkvAuthenticationCredentials credentials,
                             String license,
                             MkvOnBehalfOfRegistrationListener lner) {
      this.credentials = credentials;
      this.license = license;
      this.usrlner = lner;
    }
  
    /**
     * The result is that of the connection manager's add for the authentication request.
     */
    boolean start() {
      AuthenticationRequest req = new AuthenticationRequest(credentials, alner);
      return getConnectionManager().add(req);
    }
  }
  
  public boolean registerOnBehalfOf(String component, 
                                    String user, 
                                    String password,
                                    String license,
                                    MkvOnBehalfOfRegistrationListener lner) {
    return registerOnBehalfOf(component, user, password, 
                              null, //newPassword
                              license, 
                              null, //host
                              null, //hwinfo 
                              null, //api version 
                              null, //component version
                              lner);
  }

  public boolean registerOnBehalfOf(String component, 
                                    String user, 
                                    String password,
                                    String newPassword,
                                    String license,
                                    MkvOnBehalfOfRegistrationListener lner) {
    return registerOnBehalfOf(component, user, password, 
                              newPassword,
                              license, 
                              null, //host
                              null, //hwinfo 
                              null, //api version 
                              null, //component version
                              lner);
  }

  public boolean registerOnBehalfOf(String component, 
                                    String user, 
                                    String password,
                                    String license,
                                    String host,
                                    String hwInfo,
                                    String apiVersion,
                                    String appVersion,
                                    MkvOnBehalfOfRegistrationListener lner) {
    return registerOnBehalfOf(component, user, password, 
                              null, //newPassword
                              license, 
                              host,
                              hwInfo,
                              apiVersion,
                              appVersion,
                              lner);
  }

  public boolean registerOnBehalfOf(String component, 
                                    String user, 
                                    String password,
                                    String newPassword,
                                    String license,
                                    String host,
                                    String hwInfo,
                                    String apiVersion,
                                    String appVersion,
                                    MkvOnBehalfOfRegistrationListener lner) {

    // Only the listener is checked here; other null arguments are passed on or replaced by the
    // defaults below.
    if (lner == null) 
      throw new NullPointerException();

    //registration token built from the component name and the CS connection timestamp
    String registrationToken = getRegistrationToken();


    // component stuff initialization
    int[] vdummy = new int[4];

    int intApiVersion;
    if (apiVersion == null) {
      intApiVersion = MkvConstants.api_version;
    }
    else {
      intApiVersion = MkvConstants.getSplittedVersion(apiVersion, vdummy);
    }

    int intAppVersion;
    if (appVersion == null) {
      intAppVersion = mkv.getProperties().getComponentVersion();
    }
    else {
      intAppVersion = MkvConstants.getComponentVersion(appVersion, vdummy);
    }

    // The host falls back to the default QoS www setting, then to the local IP address, then to
    // "???" when the local host cannot be resolved.
    if (host == null) {
      host = mkv.getProperties().getDefaultConnectionQoS().getWww();
      if (host.length() == 0) {
        try {
          host = InetAddress.getLocalHost().getHostAddress().toString();
        }
        catch (UnknownHostException ex1) {
          host = "???";
        }
      }   
    }
    
    // The default hardware info appends the JVM version and VM name to the platform statistics
    // string.
    if (hwInfo == null) {
      hwInfo = 
          MkvStatisticsFactory.getHWInfo() + " JVMVersion {"
              + System.getProperty("java.version") + "," + System.getProperty("java.vm.name") + "}";
    }

    RegisterOnBehalfOfHelper reglner = new RegisterOnBehalfOfHelper(
      new MkvAuthenticationCredentials(
        registrationToken,
        component,
        user,
        password,
        newPassword,
        "aaa",
        host,
        hwInfo,
        intApiVersion,
        intAppVersion),
      license,
      lner);

    return reglner.start();
  }
  
  /**
   * Returns "" when there is no CS connection. Otherwise it is the component name, an underscore
   * and the CS connection timestamp, such as "COMP_1700" for name COMP and TStamp 1700. Equal
   * timestamps give equal tokens, and the send methods refuse a token that is still pending.
   */
  public String getRegistrationToken() {
    String s = "";
    MkvConnection csConn =  getConnectionManager().getCSConnection();
    if (csConn != null) {
      s = mkv.getProperties().getComponentName()+"_"+Long.toString(csConn.getStat().TStamp);
    }
    return s;
  }
  
  /**
   * Without a listener, the token is still held as pending until
   * removeAuthenticatedUnRegistrationRequest takes it.
   */
  public boolean unregisterOnBehalfOf(String component, 
                                      String token) {
    MkvConnection csConn =  connection_manager.getCSConnection();
    return  csConn != null && 
        sendAuthenticatedUnRegistrationReq(csConn, component, token, null);
  }

  public boolean unregisterOnBehalfOf(String component, 
                                      String token,
                                      MkvOnBehalfOfUnRegistrationListener lner) {
    MkvConnection csConn =  connection_manager.getCSConnection();
    return  csConn != null && 
      sendAuthenticatedUnRegistrationReq(csConn, component, token, lner);
  }

  /**
   * Returns true only when the check call was issued; the outcome arrives later through lner.
   * Returns false when there is no CS connection, the daemon's check function is not found, or the
   * call throws.
   */
  public boolean
      checkToken(String component, String token, final MkvCheckTokenCompletionListener lner) {
    boolean r = false;

    MkvFunction tf = getAuthenticateCheckTokenFunction();
    if (tf != null) {
      MkvSupply args;
      args = MkvSupplyFactory.create(new Object[] { component, token });

      final MkvCheckTokenCompletionListener ulner = lner;

      try {
        tf.call(args, new MkvFunctionCallListener() {
          public void onError(MkvFunctionCallEvent event,
              byte errcode, String error) {
            ulner.onCall(false);
          }

          // The token is accepted only when the first string of the result starts with "0". A
          // result that cannot be read counts as rejected.
          public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
            boolean r = false;
            try {
              String res = result.getString(0);
              r = res.startsWith("0");
            }
            catch (MkvException mex) {
            }

            ulner.onCall(r);
          }
        });
        r = true;
      }
      catch (MkvException mex) {
      }
    }

    return r;
  }

  /**
   * The function is named after the daemon, so daemon D gives "D.AuthenticateCheckToken". Returns
   * null when there is no CS connection or the publish manager has no such function.
   */
  MkvFunction getAuthenticateCheckTokenFunction() {
    MkvFunction r = null;
    MkvConnection csConn =  getConnectionManager().getCSConnection();
    if (csConn != null) {
      StringBuilder sb = new StringBuilder();
      sb.append(csConn.getDaemonName());
      sb.append(".AuthenticateCheckToken");
      r = mkv.getPublishManager().getMkvFunction(sb.toString());
    }
    return r;

  }

  /**
   * True while the connection manager has an entry for the component; no validity check is made.
   */
  public boolean isConnected(String component) {
    return connection_manager.find(component) != null;
  }
  
  /**
   * Extends the user built MkvGenericAuditEvent class providing possibility to access to some protected method.
   */
  private static class MkvGenericAuditEventExt extends MkvGenericAuditEvent {
	  
	  MkvGenericAuditEventExt(MkvGenericAuditEvent evt) {
		  super(evt);
	  }
	  
	  @Override
	  public void autoFill(Mkv mkv) {
		  super.autoFill(mkv);
	  }
  }
  
  /** 
   * 
   * Generic Audit logging
   * 
   */
  
  private final HashSet<MkvGenericAuditAvailabilityListener> genericAuditListeners = 
		  new HashSet<MkvGenericAuditAvailabilityListener>();
  /**
   * Written in onPublish and read without a lock by the audit getters and logGenericAuditEvent;
   * volatile makes each write visible to other threads.
   */
  private volatile String configuredGenericAuditServerSrc = "";
  private volatile boolean auditServerStatus = false;
  
  private static final String MKV_DAEMON_AUDIT_SOURCE = "__DAEMON__";
  
  
  /**
   * Register an {@link com.selvolix.mkv.events.MkvGenericAuditAvailabilityListener}
   * 
   * <p>The listener is notified when the <code>&lt;audit source&gt;.AuditEvent</code>
   * function of the audit server becomes available or unavailable.</p>
   * 
   * <p>When the configured audit source is <code>__DAEMON__</code>, the audit
   * source is taken from the published
   * <code>EUR.CONFIGURATION.&lt;source&gt;.ENTITLEMENT</code> record.</p>
   * 
   * @param lner <code>MkvGenericAuditAvailabilityListener</code> to register
   * 
   * @see com.selvolix.mkv.events.MkvGenericAuditAvailabilityListener
   * @see com.selvolix.mkv.events.MkvGenericAuditEvent
   * 
   */
  public void setGenericAuditAvailabilityListener(MkvGenericAuditAvailabilityListener lner) {
	  // A HashSet, so registering the same listener twice keeps one entry.
	  synchronized(genericAuditListeners) {
		  genericAuditListeners.add(lner);
	  }
  }
  
  boolean isDaemonAuditServer() {
	  return mkv.getProperties().getAudit_source().equals(MKV_DAEMON_AUDIT_SOURCE); 
  }
  
  /**
   * In daemon mode the source stays empty until an entitlement record is seen, which makes the
   * function name just ".AuditEvent".
   */
  String getAuditServerSource() {
	  if (isDaemonAuditServer())
		  return configuredGenericAuditServerSrc;
	  else
		  return mkv.getProperties().getAudit_source();
  }
  
  String getAuditServerCompleteFuncName() {
	  return getAuditServerSource()+".AuditEvent";
		  
  }
  
  /**
   * Listeners are copied under the lock and called outside it, so a listener may register another
   * without a deadlock or a ConcurrentModificationException. An exception from one listener is
   * logged, and the rest are still called.
   */
  void notifyServerStatusChange(boolean cs) {
	  MkvGenericAuditAvailabilityListener[] lners;
	  synchronized(genericAuditListeners) {
		  lners = genericAuditListeners.toArray(
				  new MkvGenericAuditAvailabilityListener[genericAuditListeners.size()]);
	  }
		  
	  for ( int i = 0; i < lners.length; i++ )
		  try {
			  lners[i].onAvailability(cs);
		  } catch (java.lang.Throwable t) {
			  if (mkv.checkLog(SYS_ERROR_code))
				  mkv.log.add(SYS_ERROR_code,
					   		  "PSH:ERROR Exception in user-defined listener", t);
		  }
  }
  
  // reacts to PublishListener events
  class LocalListener implements MkvPublishListener {
	  static final String ENT_REC_PREFIX = "EUR.CONFIGURATION.";
	  static final String ENT_REC_SUFFIX = ".ENTITLEMENT";
	  
	/**
	 * In daemon audit mode, a published entitlement record names the audit source as its third
	 * dot-separated part, so "EUR.CONFIGURATION.AUD.ENTITLEMENT" gives "AUD". Withdrawal of the
	 * record resets the source to empty.
	 */
	public void onPublish(MkvObject object, boolean start, boolean dwl) {
		String name = object.getName();
		boolean auditServerOldStatus = auditServerStatus;
		
		if (isDaemonAuditServer() &&
			(name.startsWith(ENT_REC_PREFIX) && name.endsWith(ENT_REC_SUFFIX))) {
			if ( start )
				configuredGenericAuditServerSrc = name.split("\\.")[2];
			else
				configuredGenericAuditServerSrc = "";
			if (mkv.checkLog(MkvPlatform.SYS_ERROR_code))
				mkv.log.add(MkvPlatform.SYS_ERROR_code,
            	"PSH::GenericAudit,checking publication for Daemon Auditing, "+configuredGenericAuditServerSrc+" got from "+name);

		}
		// we are only interested in state transitions either from starting to the not started state for the
		// monitored GenericAudit functions or from the not started to the started state.
		// while silently discarding all the other possibilities.
		if(auditServerStatus && start || !auditServerStatus && !start)
			return;
		// Only the audit function with the exact current name changes the status. Any other object
		// leaves the status as it is, and no notification follows.
		if (object.getMkvObjectType() == MkvObjectType.FUNCTION &&
			name.equals(getAuditServerCompleteFuncName())) {
			auditServerOldStatus = auditServerStatus;
			auditServerStatus = start;
		}
		// Listeners hear only real transitions, once for each.
		if ( auditServerOldStatus ^ auditServerStatus) {
			notifyServerStatusChange(auditServerStatus);
		}
	}
	
	public void onSubscribe(MkvObject obj) {}

    public void onPublishIdle(String component, boolean start) {}
  }
  
  /**
   * Returns true once the call is issued, with the result reported to lner. Returns false when the
   * audit server is unavailable, and throws MkvException for an invalid event. An event that is
   * invalid while the server is also unavailable returns false and is not journaled.
   */
  public boolean logGenericAuditEvent(MkvGenericAuditEvent evt,
		  						MkvGenericAuditListener lner)
  throws MkvException 
  {
	  if (evt == null || lner == null)
		  throw new NullPointerException();
	  MkvFunction f = null;
	  
	  // The function is looked up only while the server is known to be available. Otherwise f
	  // stays null and the event takes the unavailable path.
	  if (auditServerStatus) {
		  f = mkv.getPublishManager().getMkvFunction(getAuditServerCompleteFuncName());
	  }
	  // Validity is judged on the caller's event before autoFill, so auto-filled values cannot
	  // turn an invalid event into a valid one.
	  boolean isEventValid = evt.isValid();
	  // work on a copy, autoFill does not touch the caller's event
	  MkvGenericAuditEventExt evt_cpy = 
		  new MkvGenericAuditEventExt(evt);
	  evt_cpy.autoFill(mkv);
	  
	  if (!isEventValid || f == null) {
		  // an unavailable audit server returns false,
		  // a validation failure throws
	  	  boolean isFunctionUnavailable = f == null;	  	  
	  	  String res = isFunctionUnavailable ? 
	  			  "PSH_AUDIT_ERROR" :
	  			  "PSH_AUDIT_VALIDATION_ERROR";
	  	  String err = isFunctionUnavailable ?
	  			  "-1:audit server not available" :
	  			  "-1:validation error, missing mandatory values (category,entity,entityId,action,result)";
	  	  
	  	  if (mkv.checkLog(50))
			  mkv.log.add(50, 
					  	  "PSH::GenericAudit,synchronous error,"+res+","+err);
	  	  if ( isFunctionUnavailable ) {
	  		  // log only valid events
	  		  if (isEventValid) {
	  			  mkv.journal.logAuditCall(evt_cpy, false);
	  		  }
	  		  return false;
	  	  } else {
	  		  throw new MkvException("invalid generic audit event");
	  	  }
	  } else {
		  // build a call payload given the event content
		  Object[] arg_values = new Object[16];
		  // Arguments are positional: 16 slots from category to description. Slot 5 pairs the keys
		  // with the old values and slot 6 pairs them with the new values. Moving a slot changes
		  // what the audit function receives in that position.
		  arg_values[0] = evt_cpy.getCategory();
	 	  arg_values[1] = evt_cpy.getEntity();
	 	  arg_values[2] = evt_cpy.getAction().toString();
	 	  arg_values[3] = evt_cpy.getEntityId();
	 	  arg_values[4] = evt_cpy.getTransactionId();
	 	  arg_values[5] = KeyValueStringBuilder.build(evt_cpy.getKeys(),
	 			  								evt_cpy.getOldValues());
	 	  arg_values[6] = KeyValueStringBuilder.build(evt_cpy.getKeys(),
			  								evt_cpy.getNewValues());
	 	  arg_values[7] = evt_cpy.getAffectedSource();
	 	  arg_values[8] = evt_cpy.getAffectedComponent();
	 	  arg_values[9] = evt_cpy.getAffectedHost();
	 	  arg_values[10] = evt_cpy.getUpdaterUser();
	 	  arg_values[11] = evt_cpy.getUpdaterComponent();
	 	  arg_values[12] = evt_cpy.getUpdaterHost();
	 	  // The timestamp is sent as a double.
	 	  arg_values[13] = (double)evt_cpy.getTimestamp();
	 	  arg_values[14] = evt_cpy.getResult().toString();
	 	  arg_values[15] = evt_cpy.getDescription();
	 	  //prepare the function call
	 	  f.call(MkvSupplyFactory.create(arg_values), 
				    new AuditFunctionCallListener(evt_cpy, lner, mkv));
	 	  return true;
	  }
}
}
