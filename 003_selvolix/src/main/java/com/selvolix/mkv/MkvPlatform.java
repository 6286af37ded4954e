package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvAuthenticationRequestCreationResult;
import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvGenericUserRequestResult;
import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult;
import com.selvolix.mkv.enums.MkvOnBehalfOfUnRegistrationResult;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.events.MkvAuthenticateUserRequestListener;
import com.selvolix.mkv.events.MkvAuthenticatedLicenseListener;
import com.selvolix.mkv.events.MkvAuthenticationListener;
import com.selvolix.mkv.events.MkvAuthenticationListenerExt;
import com.selvolix.mkv.events.MkvCheckTokenCompletionListener;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvGenericAuditAvailabilityListener;
import com.selvolix.mkv.events.MkvGenericAuditEvent;
import com.selvolix.mkv.events.MkvGenericAuditListener;
import com.selvolix.mkv.events.MkvOnBehalfOfGenericRequestListener;
import com.selvolix.mkv.events.MkvOnBehalfOfRegistrationListener;
import com.selvolix.mkv.events.MkvOnBehalfOfRegistrationListenerExt;
import com.selvolix.mkv.events.MkvOnBehalfOfUnRegistrationListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithPasswordResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithTokenResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfUnregistrationListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvGenericUserRequestException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.registry.DelayMonitor;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.ChainedHashMap;
import com.selvolix.utils.KeyValueJoiner;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.gcmonitor.DeadlockLogger;
import com.selvolix.utils.gcmonitor.DeadlockMonitor;
import com.selvolix.utils.stats.SystemInfo;
import com.selvolix.mkv.bulkentitlements.BulkEntitlementManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>The class that allows to establish to and manage calls to a
 * registration daemon.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPlatform {

	private final Mkv mkv;
    private final TableRouter referenceData;
    private final ConnectionManager clientManager;
    private final OnBehalfOfEvents onBehalfOfService;
    private DeadlockMonitor deadlockDetector;
    /**
     * Starts as TRYING until setRegistrationStatus changes it.
     */
    private MkvRegistrationStatus registrationStatus = MkvRegistrationStatus.TRYING;
    private ChainedHashMap internPool = new ChainedHashMap();
    private HashMap<String, MkvE2EDelaySampler> e2eSamplers = new HashMap<String, MkvE2EDelaySampler>();

    /**
     * <p>Standard error for fatal error.
     *
     * @see MkvPlatform#sysMessage  
     */
    public static final int SYS_FATAL_code = 0;
    
    /**
     * <p>Standard error for severe error.
     *
     * @see MkvPlatform#sysMessage
     */
    public static final int SYS_ERROR_code = 100;
    
    /**
     * <p>Standard error for warning error.
     *
     * @see MkvPlatform#sysMessage
     */
    public static final int SYS_WARNING_code = 200;

    /**
     * <p>Standard error for general error.
     *
     * @see MkvPlatform#sysMessage
     */    
    public static final int SYS_MESSAGE_code = 300;
        
        
    /**
     * Accepts 1 to 64 characters with no '/'; null, empty, 65 characters or "a/b" return false.
     */
    public static boolean CheckIdentifier(String name) {
		if((name == null) || (name.length() == 0) || (name.length() > 64))
			return false;
		for(int i=name.length()-1; i>=0; i--) {
			char c = name.charAt(i);
			if(c == '/') return false;
		}
		return true;
    }

    
    static class SessionState {
		int value = -1;
    }//SessionState
    
    /**
     * Depth -1 means no flush block is open on this thread; startFlushBlock raises it to 0 for the
     * outermost block. pendingByKey deduplicates by object identity while pendingList keeps
     * first-recorded order for flushing.
     */
    static class FlushBlockState {
		IdentityHashMap pendingByKey = new IdentityHashMap();
		int depth = -1;
		List<MkvConnection> pendingList = new ArrayList<MkvConnection>();
    }
    
    private static final Integer ZERO = new Integer(0);
    private static final String DAEMON_MARKER = "__DAEMON__";
    
    /**
     * Per-thread state: each thread has its own nesting depth and pending lists, so flush blocks
     * opened on different threads never see each other's entries.
     */
    private static final ThreadLocal flushBlockState = new ThreadLocal(){
        protected synchronized Object initialValue() {
            FlushBlockState res = new FlushBlockState();
            return res;
        }
    };
    
    /**
     * Opens a block, possibly nested: two calls leave depth at 1, and each endFlushBlock lowers it
     * by one.
     */
    public void startFlushBlock() {
		FlushBlockState connsmap = (FlushBlockState)flushBlockState.get();
		connsmap.depth ++;
    }
    
    void recordFlushCandidate(MkvConnection conn) {
        FlushBlockState connsmap = (FlushBlockState)flushBlockState.get();
		// Outside any block the connection is not tracked, so endFlushBlock will not flush it.
		if(connsmap.depth == -1) return;
		// put returns null only for a connection not yet recorded, so each connection is listed
		// and flushed once per block even if recorded many times.
		if(null == connsmap.pendingByKey.put(conn, conn)) 
			connsmap.pendingList.add(conn);
    }

    public void endFlushBlock() {
		// Uses the dtsyncsend setting read in the constructor as the synchronous-send flag.
		endFlushBlock(dtSyncSend);
    }

    /**
     * Every end, nested or outermost, flushes everything recorded so far and then empties both
     * collections. Example: start, start, record A, end flushes A and takes depth from 1 to 0; a
     * second end finds nothing pending and returns depth to -1.
     */
    public void endFlushBlock(boolean tcpsynch) {
		FlushBlockState connsmap = (FlushBlockState)flushBlockState.get();
		if(!connsmap.pendingList.isEmpty()) {
	    	int len = connsmap.pendingList.size();
	    	for(int idx = 0; idx < len; ++ idx) {
				MkvConnection conn = connsmap.pendingList.get(idx);
				if(conn != null) {
            		try {
                		conn.flushConnection(tcpsynch);
            		}
            		catch(IOException e) {
						// A failed flush shuts that connection down and the loop carries on with
						// the remaining connections.
						conn.shutdown();
            		}
            	}//if conn != null
	    	}
		}
		// The guard keeps an unmatched end from pushing depth below -1; with no open block the
		// lists are already empty.
		if(connsmap.depth >= 0) {
	    	connsmap.pendingByKey.clear();
	    	connsmap.pendingList.clear();
	    	-- connsmap.depth;
		}
    }

    /**
     * Returns one canonical String per distinct value: the first string stored is handed back for
     * every later equal lookup. All access is under the pool's own lock.
     */
    final String intern(String name) {
        synchronized(internPool){
            String res = (String)internPool.get(name);
            if(res == null) {
                res = name;
                internPool.put(res, res);
            }
            return res;
        }//sync
    }

    /**
     * Looks up with the buffer itself and builds a String only when the lookup returns nothing;
     * that String then becomes the pooled instance.
     */
    final String internValue(AsciiBuffer name) {
        synchronized(internPool){
            String res = (String)internPool.get(name);
            if(res == null) {
                res = name.toString();
                internPool.put(res, res);
            }
            return res;
        }//sync
    }

    /**
     * Not synchronized with the sampler map, which changes under this object's lock. The array is
     * sized first; if the walk ends on ConcurrentModificationException the slots not yet filled
     * stay null.
     */
    final DelayMonitor[] getE2EProbes() {
        DelayMonitor[] res = new DelayMonitor[e2eSamplers.size()];
        int index = 0;
        try {
			for(MkvE2EDelaySampler sampler : e2eSamplers.values()) {
                DelayMonitor probe = sampler.getDelegate();
                res[index++] = probe;
            }
		}
		catch(ConcurrentModificationException e) {
        }
        return res;
    }
    
	private final boolean dtSyncSend;
    /**
     * Same as the two-argument constructor with no bulk entitlement manager.
     */
    MkvPlatform(Mkv mkv) {
		this(mkv, null);
    }
    
    MkvPlatform(Mkv mkv, BulkEntitlementManager esLib) {
		this.mkv = mkv;
        // Only the exact value 1 turns synchronous sending on; any other value leaves it off.
        dtSyncSend = mkv.getProperties().getIntProperty("dtsyncsend") == 1;
        referenceData = new TableRouter(mkv, esLib);
        clientManager = new ConnectionManager(mkv, this);
        onBehalfOfService = new OnBehalfOfManager(mkv.getLicenseManager(), clientManager, new MkvLogAdapter(mkv));
        // Any non-zero value enables deadlock detection; statime is passed multiplied by 1000, so
        // 5 becomes 5000.
        boolean deadlockDetection = mkv.getProperties().getIntProperty("deadlock_detection") != 0;
        if(deadlockDetection)
        	deadlockDetector = new DeadlockMonitor(mkv, mkv.getProperties().getIntProperty("statime")*1000, new DeadlockLogger(mkv.log));
    }
    
    /**
     * The deadlock monitor, when configured, starts before the connection manager is woken; the
     * internal platform and publish listeners are added after both.
     */
    void start() {
    	if(deadlockDetector != null)
    		deadlockDetector.start();
		clientManager.wakeUp();
	
		addPlatformListener(new PlatformEventListener());
		mkv.getPublishManager().addPublishListener(new PublishWatcher());

    }
    
    void resetComponents() {
    	referenceData.clearTables();
    }
    
    /**
     * Reverses start: the monitor stops first, then the connection manager.
     */
    void stop() {
        if(deadlockDetector != null)
            deadlockDetector.stop();
		clientManager.stop();
    }
    
    TableRouter getReferenceData() {
    	return referenceData;
    }

    ConnectionManager getClientManager() {
    	return clientManager;
    }
    
    OnBehalfOfEvents getOnBehalfOfService() {
        return onBehalfOfService;
    }
    
    void setRegistrationStatus(MkvRegistrationStatus status) {
		registrationStatus = status;
    }
    
    /*
     * sessions
     */

    void addComponentClient(String key, String comp) {
    	clientManager.addBackup(key, comp);
    }
    
    void removeComponentClient(String key, String comp) {
    	clientManager.removeBackup(key, comp);
    }
    
    void notifyComponent(MkvComponent comp) {
		notifyComponentRenamed(comp, comp.getName());
    }
    
    /**
     * Without a CS connection the notice is not sent and no error is raised.
     */
    void notifyComponentRenamed(MkvComponent comp, String newName) {
		MkvConnection csConn = clientManager.getCsConnection();
		if(csConn != null)
			csConn.sendComponent(comp, newName);
    }

    /**
     * Without a CS connection the removal is not sent and no error is raised.
     */
    void notifyComponentRemoved(String comp) {
		MkvConnection csConn = clientManager.getCsConnection();
		if(csConn != null)
	    	csConn.sendComponentRequest(comp);
    }
    
    private static final String AUTHENTICATE_USER_FUNCTION = "AuthenticateUser";
    private static final String AUTHENTICATION_REQUEST_FUNCTION = "AuthenticationRequest";

    private static final String CHANGE_PASSWORD_FUNCTION = "ChangePassword";
    private static final String USERNAME_FIELD = "Username";
    private static final String OLD_PASSWORD_FIELD = "OldPassword";
    private static final String NEW_PASSWORD_FIELD = "NewPassword";
	
	private static final String OTP_FIELD = "OTP";

    private static final String COMPONENT_NAME_FIELD = "ComponentName";
    private static final String COMPONENT_TYPE_FIELD = "ComponentType";
    private static final String HOST_NAME_FIELD = "HostName";

    /**
     * Receives the raw result byte of the registration reply for the given token.
     */
    interface RegistrationCallback {
		void onRegistrationResult(String token, String compName, byte res);
    }

    final private HashMap<String,RegistrationCallback> pendingRegistrations = new HashMap<String,RegistrationCallback>();
	/**
	 * Removing the callback means each token's result is delivered at most once; unknown tokens
	 * give null.
	 */
	RegistrationCallback removePendingRegistration(String token) {
		synchronized(pendingRegistrations) {
			return pendingRegistrations.remove(token);
		}
	}
    void clearPendingRegistrations() {
		synchronized(pendingRegistrations) {
			pendingRegistrations.clear();
		}
    }

    interface UnregistrationCallback {
		void onUnregistrationResult(String token, String compName, byte res);
    }

    final private HashMap<String,UnregistrationCallback> pendingUnregistrations = new HashMap<String,UnregistrationCallback>();
	UnregistrationCallback removePendingUnregistration(String token) {
		synchronized(pendingUnregistrations) {
			return pendingUnregistrations.remove(token);
		}
	}

    boolean sendRegistration(MkvConnection csConn, String User, String Comp, String Host, int port,
		String Type, int vers, int applVers, boolean routing, String config, String pubkey, String hwinfo, int pid,
		String services, int regmask, boolean bridge, boolean onBehalfOf, String token, RegistrationCallback lner) {
    	// The duplicate check, the send and the put all happen under one lock, so two calls with
    	// the same token cannot both send. The token is stored only after the send succeeds; an
    	// IOException returns false and leaves no entry, so the same token can be tried again.
    	synchronized(pendingRegistrations) {
    		if(pendingRegistrations.containsKey(token))
    			return false;
    		try {
    			csConn.sendAuthenticatedRegistration(User, Comp, Host, port, Type, vers, applVers, routing, config, pubkey, hwinfo, pid, services, regmask, bridge, onBehalfOf, token);
    		}
    		catch(IOException ioe) {
    			return false;
    		}
    		pendingRegistrations.put(token, lner);
    	}//sync
    	return true;
    }
    
    /**
     * Without a user listener a null callback is stored; the token still counts as pending, but
     * removePendingUnregistration then returns null just as it does for an unknown token.
     */
    boolean sendUnregistration(MkvConnection csConn, String component, String token, final MkvOnBehalfOfUnRegistrationListener userLner) {
    	UnregistrationCallback internalListener = null;
    	if(userLner != null) {
    		internalListener = new UnregistrationCallback() {
    			public void onUnregistrationResult(String token, String compName, byte err) {
    				MkvOnBehalfOfUnRegistrationResult res = MkvOnBehalfOfUnRegistrationResult.getFromNetCode(err); 
    				// Exceptions from the user listener are logged at level 100 and not passed on.
    				try {
    					userLner.onCall(token, res);
    				}
    				catch(Throwable t) {
    					if(mkv.isLogEnabled(100))
    						mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
    				}
    			}
    		};
    	}
    	// Same locking and retry rule as sendRegistration: a pending duplicate token returns
    	// false, and a failed send stores nothing.
    	synchronized(pendingUnregistrations) {
    		if(pendingUnregistrations.containsKey(token))
    			return false;
    		try {
    			csConn.sendAuthenticatedUnregistration(token, component);
    		}
    		catch(IOException ioe) {
    			return false;
    		}
    		pendingUnregistrations.put(token, internalListener);
    	}//sync
    	return true;
    }

    /**
     * <p>Adds a listener for <code>MkvPlatformEvent</code>.
     * @param lner The listener to add.
     *
     * @see MkvPlatformListener 
     */
    public void addPlatformListener(MkvPlatformListener lner) {
		// Null listeners are rejected here, before reaching the dispatcher.
		if(lner == null) throw new NullPointerException();
		mkv.getEventDispatcher().addPlatformListener(lner);
    }

    /**
     * <p>Removes a listener for <code>MkvPlatformEvent</code>.
     * @param lner The listener tor remove.
     *
     * @see MkvPlatformListener 
     */
    public void removePlatformListener(MkvPlatformListener lner) {
		if(lner == null) throw new NullPointerException();
		mkv.getEventDispatcher().removePlatformListener(lner);
    }

	/*
	 * get methods
	 */
	
	/**
	 * <p>Gets the <code>MkvComponent</code> having a given name.
	 * @param name The name of the <code>MkvComponent</code> to get.
     * @return The <code>MkvComponent</code> or <code>null</code> if it is not found.
     * @throws NullPointerException if the identifier is <code>null</code>.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
	 */
	public MkvComponent getComponent(String name) {
		// The null check precedes the stopped check, so a null name throws NullPointerException
		// even after release.
		if(name == null) throw new NullPointerException();
		mkv.checkNotStopped();
		return referenceData.componentsTable.getComponent(name);
	}

	/**
	 * <p>Gets the list of <code>MkvComponent</code> associated with the actual API instance.
     * @return The <code>Collection</code> of <code>MkvComponent</code> objects.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
	 */
	public Collection getComponents() {
		mkv.checkNotStopped();
		return referenceData.componentsTable.getComponents();
	}

	boolean hasComponent(String component) {
		mkv.checkNotStopped();
		return referenceData.componentsTable.isDataComponent(component);
	}

	/*
	 * user groups and profiles
	 */
	
	Map<String, Integer> userIdsByName = new HashMap<String, Integer>();
	/**
	 * updateNameMap and clearReferenceData change both maps of each name/id pair under the lock of
	 * the name-keyed map.
	 */
	Map<Integer, String> userNamesById = new HashMap<Integer, String>();

	Map<String, Integer> groupIdsByName = new HashMap<String, Integer>();
	Map<Integer, String> groupNamesById = new HashMap<Integer, String>();

	Map<String, Integer> profileIdsByName = new HashMap<String, Integer>();
	Map<Integer, String> profileNamesById = new HashMap<Integer, String>();

	/**
	 * updateRelationMap and clearReferenceData change each pair under the lock of its first map,
	 * keeping both directions together: user 7 in group 3 appears as 3 in groupsByUser[7] and as 7
	 * in usersByGroup[3].
	 */
	private Map<Integer, Set<Integer>> groupsByUser = new HashMap<Integer, Set<Integer>>();
	private Map<Integer, Set<Integer>> usersByGroup = new HashMap<Integer, Set<Integer>>();
	
	private Map<Integer, Set<Integer>> profilesByUser = new HashMap<Integer, Set<Integer>>();
	private Map<Integer, Set<Integer>> usersByProfile = new HashMap<Integer, Set<Integer>>();

	private Map<Integer, Set<Integer>> profilesByGroup = new HashMap<Integer, Set<Integer>>();
	private Map<Integer, Set<Integer>> groupsByProfile = new HashMap<Integer, Set<Integer>>();
	
	/**
     * Finds if a user exists with the given name.
     * @param name The name of the user to be checked.
     * @return <code>true</code> if the user exists, <code>false</code> otherwise.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
	 */
	public boolean containsUser(String name) {
		mkv.checkNotStopped();
		synchronized(userIdsByName) {
			return userIdsByName.containsKey(name);
		}
	}

	/**
     * Gets a user by name.
     * @param name The name of the user to get.
     * @return The user or <code>null</code> if it is not found.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
	 */
	public MkvUser getUser(String name) {
		mkv.checkNotStopped();
		final Integer userId;
		synchronized(userIdsByName) {
			userId = userIdsByName.get(name);
		}
		// The id is read under the lock and the table lookup is done outside it.
		return userId == null ? null : referenceData.usersTable.getUser(userId.intValue());
	}

	/**
     * Gets a user by identifier.
     * @param id The identifier of the user to get.
     * @return The user.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
	 */
	public MkvUser getUser(int id) {
		mkv.checkNotStopped();
		return referenceData.usersTable.getUser(id);
	}

	public Collection<MkvUser> getUsers() {
		mkv.checkNotStopped();
		return referenceData.usersTable.getAllUsers();
	}

	Collection<MkvUser> getUsersById(Collection<Integer> ids) {
		return referenceData.usersTable.getUsersByIds(ids);
	}
	
	public boolean containsGroup(String name) {
		mkv.checkNotStopped();
		synchronized(groupIdsByName) {
			return groupIdsByName.containsKey(name);
		}
	}
	
	/**
	 * An empty collection returns true before the lock is taken, and a null one throws
	 * NullPointerException. All names are checked under one lock, so the answer reflects a single
	 * state of the map.
	 */
	public boolean containsAllGroups(Collection<String> names) {
		mkv.checkNotStopped();
		if(names.isEmpty()) {
			return true;
		}
		Iterator<String> passedNames = names.iterator();
		synchronized(groupIdsByName) {
			while (passedNames.hasNext()) {
				String groupNameToCheck = passedNames.next();
				if(!groupIdsByName.containsKey(groupNameToCheck))
					return false;
			}
		}
		return true;
	}

	public MkvGroup getGroup(String name) {
		mkv.checkNotStopped();
		return referenceData.groupsTable.findGroupByName(name);
	}

	public MkvGroup getGroup(int id) {
		mkv.checkNotStopped();
		return referenceData.groupsTable.getGroup(id);
	}

	public Collection<MkvGroup> getGroups() {
		mkv.checkNotStopped();
		return referenceData.groupsTable.getAllGroups();
	}
	
	Collection<MkvGroup> getGroupsById(Collection<Integer> ids) {
		return referenceData.groupsTable.getGroupsByIds(ids);
	}
	
	public MkvProfile getProfile(String name) {
		mkv.checkNotStopped();
		final Integer id;
		synchronized(profileIdsByName) {
			id = profileIdsByName.get(name);
		}
		// A new MkvProfile is built on every call from the id and name maps; nothing is cached.
		return id != null ? new MkvProfile(mkv, id.intValue(), name) : null;
	}

	public MkvProfile getProfile(int id) {
		mkv.checkNotStopped();
		final String name;
		synchronized(profileIdsByName) {
			name = profileNamesById.get(id);
		}
		return name != null ? new MkvProfile(mkv, id, name) : null;
	}

	public Collection<MkvProfile> getProfiles() {
		mkv.checkNotStopped();
		// Built from the name-keyed map under its lock; the returned set is the caller's own.
		Collection<MkvProfile> res = new HashSet<MkvProfile>();
		synchronized(profileIdsByName) {
			for (Map.Entry<String, Integer> entry : profileIdsByName.entrySet()) {
				res.add(new MkvProfile(mkv, entry.getValue().intValue(), entry.getKey()));
			}
		}
		return res;
	}
	
	Collection<MkvProfile> getProfilesById(Collection<Integer> ids) {
		Collection<MkvProfile> res = new HashSet<MkvProfile>();
		// Ids with no known name are skipped, so the result can hold fewer entries than ids.
		synchronized(profileIdsByName) {
			for (Integer id : ids) {
				String name = profileNamesById.get(id);
				if(name != null) {
					res.add(new MkvProfile(mkv, id.intValue(), name));
				}
			}
		}
		return res;
	}
	
	/*
	 * connectivity
	 */
	
	/**
	 * <p>Close and destroys an existing connection with a given <code>MkvComponent</code>.
	 * @param component The name of the <code>MkvComponent</code> to disconnect/delete.
     * @return <code>true</code> if the <code>MkvComponent</code> was found and removed, <code>false</code> if this was not found.
     * @throws NullPointerException if the identifier is <code>null</code>.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
	 */ 
	public boolean deleteClient(String component) {
		// The null check precedes the stopped check, so a null name throws NullPointerException
		// even after release.
		if(component == null) 
			throw new NullPointerException();
		mkv.checkNotStopped();
		return clientManager.removeConnectionRequest(component);
	}

	/**
	 * <p>Asks to connect with a given <code>MkvComponent</code>.
	 * <p>If the given component is already requested or  is the same as 
     * <code>MkvPlatform.getProperties().getComponentName()</code> a <code>MkvException</code> will occur.
     * @param component The name of the <code>MkvComponent</code> to connect.
     * @param direction The direction of the connection.
     * All types are supported, except <code>MkvConnectionDir.UNKNOWN</code> that will raise an <code>MkvException</code>, 
     * @param qos The quality of service of the connection.
     * @throws NullPointerException if an argument is <code>null</code>.
     * Implies the connection is local.
     * @throws com.selvolix.mkv.exceptions.MkvException If there's some error 
     * during the creation of the connection.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
	 */
    public void createClient(String component,MkvConnectionDir direction, MkvConnectionQoS qos) throws MkvException {
  		requestClient(component,direction,true, qos);   		
    }
    
    /**
     * <p>Asks to connect with a given <code>MkvComponent</code>.
     * <p>If the given component is already requested or  is the same as 
     * <code>MkvPlatform.getProperties().getComponentName()</code> a <code>MkvException</code> will occur.
     * @param component The name of the <code>MkvComponent</code> to connect.
     * @param direction The direction of the connection.
     * All types are supported, except <code>MkvConnectionDir.UNKNOWN</code> that will raise an <code>MkvException</code>, 
     * @throws NullPointerException if the identifier is <code>null</code>.
     * Implies the connection is local and uses the default connection quality of service.
     * @throws com.selvolix.mkv.exceptions.MkvException If there's some error 
     * during the creation of the connection.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
     */
    public void createClient(String component, MkvConnectionDir direction) throws MkvException {
        requestClient(component,direction,true,mkv.getProperties().getDefaultConnectionQoS());
    }
    
	void requestClient(String component,MkvConnectionDir direction,boolean isLocal, MkvConnectionQoS qos) throws MkvException {
		// Checks run in this order: nulls, the UNKNOWN direction, names that may not be connected
		// (this component's own name, the empty name and "CS"), and only then whether the API is
		// stopped.
		if(component == null || direction == null|| qos == null)
			throw new NullPointerException();
		
		if(direction == MkvConnectionDir.UNKNOWN)
			throw new MkvException("Invalid direction UNKNOWN");
		
		if(component.equals(mkv.getProperties().getComponentName()) || component.equals("") || component.equals("CS"))
			throw new MkvException("\""
                                   +component	
                                   +"\" is not a connectable component");
		
		mkv.checkNotStopped();
		
		ReconnectingConnection creq = 
			new ReconnectingConnection(mkv, component, direction, isLocal, qos);

		// A second request for a component already requested is refused with MkvException.
		if(!clientManager.addConnectionRequest(creq))
			throw new MkvException("Connection to "+component+" already requested");
	}

    /**
     * <p>Sends a system message to the component connected to the platform.
     * @param level The severity of the system log. It's the one of 
     * <code>SYS_FATAL_code</code>, <code>SYS_ERROR_code</code>, 
     * <code>SYS_WARNING_code</code>, <code>SYS_MESSAGE_code</code> or any 
     * positive value.
     * @param message The message associated with the log event.
     * @throws MkvException If the message cannot be sent.
     * @throws IllegalStateException if the operation was executed and the API has already been released.
     * @throws NullPointerException if the message is <code>null</code>.
     */
	public void sysMessage(int level, String message) throws MkvException {
		// A null message throws before the stopped check.
		if(message == null) throw new NullPointerException();
		mkv.checkNotStopped();
		try {
			// With no CS connection csConn is null and the send fails; like any other failure this
			// is logged and rethrown as MkvException carrying the original message.
			MkvConnection csConn = clientManager.getCsConnection();
			// Messages over 1024 characters are cut to their first 1023; one of exactly 1024 is
			// sent unchanged. Example: a 1500-character message goes out as 1023 characters.
			if(message.length() > 1024)
				message = message.substring(0, 1023);//1024max
			csConn.sendSysMessage(level, MkvDate.getLTimestamp(), message);
		} 
		catch(Exception e) {
			if(mkv.isLogEnabled(100))
		    	mkv.log.add(100, "PSH::ERROR SysMsg: " + level + "," + message + " cannot be sent.", e);
			throw new MkvException("Failed sending SysMessage: "+e.getMessage());
		}
	}
	
	/*
	 * platform services
	 */
	
	/**
	 * <p>To create an E2E delay sampler object that measures the delay of the MVP where the
	 * data was received up to when it is handled.
     * @param orig The name of the E2E delay sampler.
	 * @return An E2E delay sampler object, or <code>null</code> if it exists already.
	 * @throws NullPointerException If <code>orig</code> is <code>null</code>.
     */
	public synchronized MkvE2EDelaySampler createE2EDelaySampler(String orig) throws NullPointerException {
		// The sampler is built before the duplicate check, so a repeated name still constructs
		// one, which is dropped while null is returned. Samplers made here are keyed by orig.
		if(orig == null) throw new NullPointerException();

		MkvE2EDelaySampler res = new MkvE2EDelaySampler(orig, mkv);
		if(e2eSamplers.containsKey(orig)) {
			return null;
		}
		else {
			e2eSamplers.put(orig, res);
			return res;
		}
	}

    /**
     * <p>To create an E2E delay sampler object between an origin and 
     * destination components.
     * @param dest The end component name of the E2E delay sampler.
     * @param orig The origin component name of the E2E delay sampler.
     * @return An E2E delay sampler object, or <code>null</code> if it exists already.
     * @throws NullPointerException If <code>orig</code> is <code>null</code>.
     */    
	public synchronized MkvE2EDelaySampler createE2EDelaySampler(String dest, String orig) throws NullPointerException {
		if(orig == null) throw new NullPointerException();

		// Keyed by the sampler's channel name. Only orig is null-checked; dest is passed to the
		// sampler as given.
		MkvE2EDelaySampler res = new MkvE2EDelaySampler(dest, orig, mkv);
		if(e2eSamplers.containsKey(res.getChannelName())) {
			return null;
		}
		else {
			e2eSamplers.put(res.getChannelName(), res);
			return res;
		}
	}

    /**
     * <p>To get an E2E delay sampler object that measures the delay of the MVP where the
     * data was receivd up to when it is handled.
     * @param orig The name of the E2E delay sampler.
     * @return An E2E delay sampler object, or <code>null</code> if it does not exist.
     * @throws NullPointerException If <code>orig</code> is <code>null</code>.
     */
	public synchronized MkvE2EDelaySampler getE2EDelaySampler(String orig) throws NullPointerException {
		if(orig == null) throw new NullPointerException();

		MkvE2EDelaySampler res = (MkvE2EDelaySampler)e2eSamplers.get(orig);
		return res;
	}

    /**
     * <p>To get an E2E delay sampler object between an origin and 
     * destination components.
     * @param dest The end component name of the E2E delay sampler.
     * @param orig The origin component name of the E2E delay sampler.
     * @return An E2E delay sampler object, or <code>null</code> if it does not exist.
     * @throws NullPointerException If <code>orig</code> is <code>null</code>.
     */       
    public synchronized MkvE2EDelaySampler getE2EDelaySampler(String dest, String orig) throws NullPointerException {
        if(orig == null) throw new NullPointerException();
        
        // Looks up by combineNames(orig, dest), which has to give the same key that getChannelName
        // gave when the sampler was created.
        MkvE2EDelaySampler res = (MkvE2EDelaySampler)e2eSamplers.get(MkvE2EDelaySampler.combineNames(orig, dest));
        return res;
    }
    
    /*
     * generic audit
     */
    
    private static class AuditEventCopy extends MkvGenericAuditEvent {
        /**
         * fillDefaults is called on this copy, so defaults are written into it rather than into
         * the caller's event.
         */
        AuditEventCopy(MkvGenericAuditEvent evt) {
            super(evt);
        }
        @Override
        public void fillDefaults(Mkv mkv) {
            super.fillDefaults(mkv);
        }
    }

    private final HashSet<MkvGenericAuditAvailabilityListener> availabilityListeners = new HashSet<MkvGenericAuditAvailabilityListener>();

    private volatile String auditDaemonName = "";
    private volatile boolean auditServerAvailable = false;
    private int clientId = -1;
    private int platformId = -1;
    
    
    /**
     * Watches publications to track the audit function's availability, to learn the audit daemon
     * name in daemon mode, and to subscribe to the daemon reference-data chains.
     */
    class PublishWatcher implements MkvPublishListener {
    	final static String CONFIGURATION_PREFIX = "EUR.CONFIGURATION."; //concat Daemon
    	final static String ENTITLEMENT_SUFFIX = ".ENTITLEMENT";
    	private final LogDelegate daemonLog =new LogDelegate(mkv);
    	
    	public void onPublish(MkvObject object,boolean start,boolean dwl) {
    		String name= object.getName();
    		boolean auditServerOldStatus = auditServerAvailable;
    		if(isDaemon()) {
    			// Example: "EUR.CONFIGURATION.RD1.ENTITLEMENT" sets auditDaemonName to "RD1", the
    			// third dot-separated part; its withdrawal resets the name to "".
    			if(name.startsWith(CONFIGURATION_PREFIX) && name.endsWith(ENTITLEMENT_SUFFIX)) {
    				if(start) {
    					auditDaemonName = name.split("\\.")[2];
    				}
    				else {
    					auditDaemonName = "";
    				}
					if(mkv.isLogEnabled(100))
						mkv.log.add(100, "PSH::GenericAudit,checking publication for Daemon Auditing, "+auditDaemonName+" got from "+name);
    			}
    		}
    		// Returns when the event cannot change availability: a start while already available
    		// or a stop while unavailable, unless the object is a chain.
    		if((auditServerAvailable && start || !auditServerAvailable && !start)
    				&& object.getMkvObjectType() != MkvObjectType.CHAIN) {
    			return;
    		}
    		// Only the function named by getAuditEventFunctionName moves the availability flag,
    		// which then follows start.
    		if(object.getMkvObjectType()==MkvObjectType.FUNCTION
    				&& name.equals(getAuditEventFunctionName())) {
    			auditServerOldStatus = auditServerAvailable;
    	        auditServerAvailable = start;
    		}
    		// Listeners hear only actual transitions, not repeated events.
    		if(auditServerOldStatus != auditServerAvailable) {
    			notifyAuditAvailability(auditServerAvailable);
    		}
    		// A chain counts only when started and when its name ends in one of the
    		// SystemChainKind names.
    		if (object.getMkvObjectType() == MkvObjectType.CHAIN && start) {
    			SystemChainKind daemonChain = SystemChainKind.fromDaemonChainName(name);
    			if(null != daemonChain){
    				subscribeChain(daemonLog, daemonChain);
    			}
    		}
    	}

    	public void onSubscribe(MkvObject obj) { }
    	public void onPublishIdle(String component, boolean start) { }
    }//PublishWatcher
    
    /**
     * Starts the process of notifying whether the audit server for the data event is available or not.
     * @param lner The listener used to notify the availability.
     */
	public void setGenericAuditAvailabilityListener(MkvGenericAuditAvailabilityListener lner) {
		// Kept in a HashSet, so adding the same listener twice keeps one entry.
		synchronized(availabilityListeners) {
			availabilityListeners.add(lner);
		}
	}

	/**
	 * Daemon mode is marked by the daemon name property being exactly "__DAEMON__"; the audit
	 * daemon name then comes from publications rather than from that property.
	 */
	boolean isDaemon() {
		return mkv.getProperties().getDaemonName().equals(DAEMON_MARKER) ;
	}
	String getDaemonName() {
		if(isDaemon()) {
			return auditDaemonName;
		}
		else {
			return mkv.getProperties().getDaemonName();
		}
	}
	/**
	 * Example: daemon name RD1 gives "RD1.AuditEvent"; in daemon mode before any entitlement
	 * publication the name is ".AuditEvent".
	 */
	String getAuditEventFunctionName() {
        return getDaemonName() +".AuditEvent";
    }
	void notifyAuditAvailability(boolean available) {
		// Listeners are copied under the lock and called outside it, so a listener may add
		// listeners during the call; an exception from one is logged and the rest are still
		// called.
		final MkvGenericAuditAvailabilityListener[] lners;
		synchronized(availabilityListeners) {
			lners = availabilityListeners.toArray(new MkvGenericAuditAvailabilityListener[availabilityListeners.size()]);
		}
		for(int idx = 0; idx < lners.length; ++ idx) {
			try {
				lners[idx].onAvailability(available);
			}
			catch(Throwable t) {
				if(mkv.isLogEnabled(100))
					mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
			}
		}
	}
	
    /**
     * <p>To log an audit event.
     * A generic audit event is sent to the audit server if it is available.
     * The returned value indicates a synchronous error, like the audit server is not available.
     * The application registers a <code>MkvGenericAuditListener</code> for further asynchronous errors and eventually
     * a <code>MkvGenericAuditAvailabilityListener</code> to have notifications about availability changes.
     * @param evt The event object.
     * @param lner The callback to receive the result.
     * @return <code>true</code> if the event was sent, <code>false</code> if the audit server is not available.
     * @throws MkvException if the event is not valid.
     * @see MkvGenericAuditListener
     * @see MkvGenericAuditAvailabilityListener
     */
	public boolean logGenericAuditEvent(MkvGenericAuditEvent evt, MkvGenericAuditListener lner) throws MkvException{
		// A null event or listener throws NullPointerException. The audit function is looked up
		// only while the availability flag is set, so an unavailable server always takes the
		// synchronous-error path.
		if(evt != null && lner != null) {
			MkvFunction function = null;
			if(auditServerAvailable) {
				function = mkv.getPublishManager().getMkvFunction(getAuditEventFunctionName());
			}
			// Validity is taken from the caller's event before defaults are filled, so defaults
			// cannot make an invalid event pass.
			final boolean isEventValid = evt.isValid();
			final AuditEventCopy evtCpy = new AuditEventCopy(evt);
			evtCpy.fillDefaults(mkv);
			if(isEventValid && function != null) {
				// The 16 positional arguments must keep this order; the timestamp is sent as a
				// double and the action and result as their string forms. Old and new values are
				// each joined against the same key list.
				final Object[] arg_values = new Object[16];
				arg_values[0] = evtCpy.getCategory();
				arg_values[1] = evtCpy.getEntity();
				arg_values[2] = evtCpy.getAction().toString();
				arg_values[3] = evtCpy.getEntityId();
				arg_values[4] = evtCpy.getTransactionId();
				arg_values[5] = KeyValueJoiner.join(evtCpy.getKeys(), evtCpy.getOldValues());
				arg_values[6] = KeyValueJoiner.join(evtCpy.getKeys(), evtCpy.getNewValues());
				arg_values[7] = evtCpy.getAffectedSource();
				arg_values[8] = evtCpy.getAffectedComponent();
				arg_values[9] = evtCpy.getAffectedHost();
				arg_values[10] = evtCpy.getUpdaterUser();
				arg_values[11] = evtCpy.getUpdaterComponent();
				arg_values[12] = evtCpy.getUpdaterHost();
				arg_values[13] = (double)evtCpy.getTimestamp();
				arg_values[14] = evtCpy.getResult().toString();
				arg_values[15] = evtCpy.getDescription();
				
		        MkvSupply params = MkvSupplyFactory.create(arg_values);
				// The result is reported through AuditResultListener with the filled copy, not the
				// caller's event.
				function.call(params, new AuditResultListener(evtCpy, lner, mkv));
				return true;
			}
			//event not valid or audit server is not available
			else  {
				// Outcomes: with no function the call returns false, and a valid event is still
				// handed to mkv.evaluator.onAuditEvent with false; with a function but an invalid
				// event it throws MkvException. An invalid event with no function returns false
				// rather than throwing.
				final boolean isFunctionUnavailable = function == null; 
				final String res = isFunctionUnavailable  ? "PSH_AUDIT_ERROR" : "PSH_AUDIT_VALIDATION_ERROR";
				final String err = isFunctionUnavailable  ? "-1:audit server not available" 
						: "-1:validation error, missing mandatory values (category,entity,entityId,action,result)";
				if(mkv.isLogEnabled(50))
					mkv.log.add(50, "PSH::GenericAudit,synchronous error,"+res+","+err);
				if(isFunctionUnavailable) {
					if(isEventValid) 
						mkv.evaluator.onAuditEvent(evtCpy, false);
					return false;
				}
				else
					throw new MkvException("invalid generic audit event");
			}
		}
		else
			throw new NullPointerException();
	}
 
    /**
     * Identifier of the unknown registration daemon.
     */
	public static final String UNKNOWN_DAEMON_NAME = "unknown"; //keep it lowercase
	
	/**
	 * Starts as "unknown" and is replaced whenever the daemon reports a name; an empty report
	 * resets it to "unknown".
	 */
	private String registrationDaemonName = UNKNOWN_DAEMON_NAME ; //can change at runtime
	void setRegistrationDaemonName(AsciiBuffer daemonName) {
		if(daemonName.length()==0) {
			registrationDaemonName = UNKNOWN_DAEMON_NAME;
		}
		else {
			registrationDaemonName = daemonName.toString();
		}
	}
	/**
	 * An empty or non-numeric value gives -1. Example: "42" gives 42, while "4x" gives -1.
	 */
	void setIdentifiers(AsciiBuffer userId, AsciiBuffer uniqueIdentifier) {
			if(userId.length()==0){
				clientId = -1;
			}
			else {
				try {
					clientId = Integer.parseInt(userId.toString());
				}
				catch(Exception e) {
					clientId=-1;
				}
			}
			if(uniqueIdentifier.length() == 0 ) {
				platformId = -1;
			}
			else {
				try {
					platformId = Integer.parseInt(uniqueIdentifier.toString());
				}
				catch(Exception e) {
					platformId = -1;
				}
			}
	}
	/**
	 * Gives the client identifier assigned from the registation daemon.
	 * @return The client identifier, or -1 if none was assigned.
	 */
	public int getClientIdentifier() {
		return clientId;
	}
	
	/**
	 * Give the platform (intra-machine) identifier.
	 * @return The platform identifier, or -1 if none was assigned.
	 */
	public int getPlatformIdentifier() {
		return platformId;
	}
	
	/**
	 * Give the name of the registration daemon.
	 * The value <code>unknown</code> is returned if it is not known.
	 * @return The name of the registration daemon.
	 */
	public String getRegistrationDaemonName() {
		return registrationDaemonName;
	}
	
    /*
     * client authentication
     */
    
	/**
	 * <p>Registers a user against a registration daemon.
	 * @param credentials An instance containing all the details involved in the login process of the user. It is checked by the daemon
	 * to grant access.
	 * @param lner The listener that gets the result of the operation.
	 * @return <code>true</code> if the operation is not failed synchronously.
	 * @see MkvAuthenticationListener
	 */
	boolean registerWithCredentials(RegistrationInfo credentials, MkvAuthenticationListener lner) 
	{
		mkv.checkNotStopped();
		return mkv.requestAuthentication(credentials, lner, "");
	}
	
	/**
	 * <p>Registers the actual component against a registration daemon, 
	 * using the default connection quality of service (<code>MkvProperties.getDefaultConnectionQoS()</code>).
	 * @return <code>true</code> if the operation is not failed synchronously.
	 * @see MkvProperties#setDefaultConnectionQoS
	 */
	public boolean register() {
		mkv.checkNotStopped();
		return mkv.createConnection(mkv.getProperties().getDefaultConnectionQoS());
	}
	
	/**
	 * <p>Registers the actual component against a registration daemon, 
	 * using the given connection quality of service.
	 * @return <code>true</code> if the operation is not failed synchronously.
	 */
	boolean registerWithQoS(MkvConnectionQoS qos) {
		mkv.checkNotStopped();
		return mkv.createConnection(qos);
	}
	
	public MkvRegistrationStatus getRegistrationStatus() {
		return registrationStatus;
	}

	/*
	 * onbehalfof
	 */
	
    class RegistrationDetails {
        /**
         * Version numbers, host and hardware text resolved for an on-behalf-of registration, with
         * defaults for missing arguments.
         */
        int apiVersion;
        int appVersion;
        String host;
        String hwInfo;
    }
    
	private RegistrationDetails buildRegistrationInfo(String host, String hwInfo, String apiVersion, String appVersion)
	{
		// Receives the split version parts, which are not read afterwards.
		int[] vdummy = new int[4];
		RegistrationDetails result = new RegistrationDetails();
		
		//api
		if(  apiVersion != null )
			result.apiVersion = MkvConstants.getSplittedVersion(apiVersion, vdummy);
		else
			result.apiVersion = MkvConstants.API_VERSION;
		
		//app
		if (  appVersion != null )
			result.appVersion = MkvConstants.parseAppVersion(appVersion, vdummy);
		else
			result.appVersion = mkv.getProperties().getAppVersion();
		
		//host
		if ( host == null ) {
			// Host fallbacks in order: the argument, the default QoS www value, the local host
			// address, and "???" if that lookup fails.
			result.host = mkv.getProperties().getDefaultConnectionQoS().getWww();
			if ( result.host.length() == 0 ) {
				try {
					result.host = InetAddress.getLocalHost().getHostAddress().toString();				
				} catch ( UnknownHostException e ) {
					result.host = "???";
				}
			}
		} else {
			result.host = host;
		}
		
		//hwinfo
		if ( hwInfo == null ) {
			// Produces "<system info> JVMVersion {<java.version>,<java.vm.name>}".
			result.hwInfo = SystemInfo.getInfo() + " JVMVersion {"+
    					System.getProperty("java.version") + "," +
    					System.getProperty("java.vm.name" )         +
    					"}";
		} else {
			result.hwInfo = hwInfo;
		}
		return result;
	}
	
    /**
	 * <p>Generates a token that can identify a single client registration.
	 * @return The token that identifies the client session.
	 */
	public String getRegistrationToken() {		
		// Empty when there is no CS connection; otherwise "<component name>_<session id>", so
		// component ABC on session 17 gives "ABC_17". Every call within one session returns the
		// same value.
		String token = "";
		MkvConnection csConn = getClientManager().getCsConnection();
		if(csConn != null) {
			token = mkv.getProperties().getComponentName() + "_" + Long.toString(csConn.collectStatistics().sessionId);
		}		
		return token;
	}

    /**
	 * <p>Log in a user using the username/password defined for him on the registration daemon.
	 * <p>Differently from registration with credentials, this authentication type needs that the component is connected to the registration daemon.
	 * <p>A unique token identify the registration attempt on the component side, so during the registration process you will find
	 * the same token in all the listeners.
     * @param username The user name for the login. 
     * @param password The password for the login.
     * @param newPassword The new password for the login, in case the old one has expired.
     * @param otp One time password provided by the user to avoid reuse of passwords.
     * @param compType  The platform site of the component.
     * @param host The host machine where the component is running.
     * @param hwInfo Hardware information used to identify the machine, e.g. cpu, disk, etc.
     * @param authenticationListener It receives the details about the result of the authentication process.
	 */
    public void registerOnBehalfOfUsingPassword(String username, String password, String newPassword, String otp, String compType, String host, String hwInfo, MkvOnBehalfOfAuthenticationWithPasswordResponseListener authenticationListener) {
		onBehalfOfService.authenticateWithPassword(username, password, newPassword, otp, compType, host, hwInfo, authenticationListener);
	}

    /**
	 * <p>Log in a user using the username/password defined for him on the registration daemon.
	 * <p>Differently from registration with credentials, this authentication type needs that the component is connected to the registration daemon.
	 * <p>A unique token identify the registration attempt on the component side, so during the registration process you will find
	 * the same token in all the listeners.
     * @param username The user name for the login. 
     * @param password The password for the login.
     * @param newPassword The new password for the login, in case the old one has expired.
     * @param otp One time password provided by the user to avoid reuse of passwords.
     * @param compType  The platform site of the component.
     * @param host The host machine where the component is running.
     * @param authenticationListener It receives the details about the result of the authentication process.
	 */
    public void registerOnBehalfOfUsingPassword(String username, String password, String newPassword, String otp, String compType, String host, MkvOnBehalfOfAuthenticationWithPasswordResponseListener authenticationListener) {
		onBehalfOfService.authenticateWithPassword(username, password, newPassword, otp, compType, host, null, authenticationListener);
	}

	/**
	 * <p>Log in a user using a token that authenticate him against an identity provider.
	 * <p>Differently from registration with credentials, this authentication type needs that the component is connected to the registration daemon.
	 * <p>A unique token identify the registration attempt on the component side, so during the registration process you will find
	 * the same token in all the listeners.
     * @param serviceId The identifier of the service provider.
     * @param tokenEncoding The type of the token.
     * @param tokenValue The token string to send for authentication.
     * @param otp One time password provided by the user to avoid reuse of tokens.
     * @param compType The platform site of the component.
     * @param host The host machine where the component is running.
     * @param hwInfo Hardware information used to identify the machine, e.g. cpu, disk, etc.
     * @param authenticationListener It receives the details about the result of the authentication process.
	 */
    public void registerOnBehalfOfWithAuthenticationToken(String serviceId, String tokenEncoding, String tokenValue, String otp, String compType, String host, String hwInfo, MkvOnBehalfOfAuthenticationWithTokenResponseListener authenticationListener) {
		onBehalfOfService.authenticateWithToken(serviceId, tokenEncoding, tokenValue, otp, compType, host, hwInfo, authenticationListener);
	}

	/**
	 * <p>Log in a user using a token that authenticate him against an identity provider.
	 * <p>Differently from registration with credentials, this authentication type needs that the component is connected to the registration daemon.
	 * <p>A unique token identify the registration attempt on the component side, so during the registration process you will find
	 * the same token in all the listeners.
     * @param serviceId The identifier of the service provider.
     * @param tokenEncoding The type of the token.
     * @param tokenValue The token string to send for authentication.
     * @param otp One time password provided by the user to avoid reuse of tokens.
     * @param compType The platform site of the component.
     * @param host The host machine where the component is running.
     * @param authenticationListener It receives the details about the result of the authentication process.
	 */
    public void registerOnBehalfOfWithAuthenticationToken(String serviceId, String tokenEncoding, String tokenValue, String otp, String compType, String host, MkvOnBehalfOfAuthenticationWithTokenResponseListener authenticationListener) {
		onBehalfOfService.authenticateWithToken(serviceId, tokenEncoding, tokenValue, otp, compType, host, null, authenticationListener);
	}

	//
	class OnBehalfOfRegistration
	{
		/**
		 * Runs an on-behalf-of login as a chain: authentication, then a request for one license,
		 * then the registration itself. Each step that does not continue the chain reports to the
		 * user listener and stops there.
		 */
		final RegistrationInfo credentials;
		
		final MkvOnBehalfOfRegistrationListener listener;
		
		final RegistrationCallback callback = new RegistrationCallback()
		{
			public void onRegistrationResult(String token, String compName, byte err) {				
				MkvOnBehalfOfRegistrationResult res;
				// Result byte mapping: 1 successful, 5 already logged, 18 daemon disconnected,
				// anything else generic error.
				switch (err) {
				case 1:  res = MkvOnBehalfOfRegistrationResult.REGISTRATION_SUCCESSFUL; break;
				case 5:  res = MkvOnBehalfOfRegistrationResult.REGISTRATION_ALREADY_LOGGED; break;
				case 18: res = MkvOnBehalfOfRegistrationResult.REGISTRATION_DAEMON_DISCONNECTED; break;
				default:
					res = MkvOnBehalfOfRegistrationResult.REGISTRATION_GENERIC_ERROR;				
				}
				fireRegistrationListener(res, token,null);
			}
		};

		void fireRegistrationListener(MkvOnBehalfOfRegistrationResult res, String token,String customErrMsg) {
			try {
				// Only listeners implementing the Ext interface receive the custom error message;
				// plain listeners get just the result and token. Exceptions from either are logged
				// at level 100.
				if(listener instanceof MkvOnBehalfOfRegistrationListenerExt)
					((MkvOnBehalfOfRegistrationListenerExt)listener).onCallExt(res,token,customErrMsg);
				else 
					listener.onCall(res, token);
			}
			catch(Throwable t) {
				if(mkv.isLogEnabled(100))
					mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
			}
		}

		final MkvAuthenticatedLicenseListener licenseListener = new MkvAuthenticatedLicenseListener()
		{
			public void onCall(String token, String license, int nlicenses, MkvLicenseError res) {
				final MkvConnection csConn = clientManager.getCsConnection();
				// The chain continues only when exactly one license was granted, a CS connection
				// exists and the registration was sent; the outcome then arrives through callback.
				if ( nlicenses == 1 && csConn != null
						&& sendRegistration(csConn,
								credentials.getUser(),
								credentials.getComponent(),
								credentials.host,
								0,
								license,
								credentials.version, credentials.appVersion, false, "DEF", "pk", credentials.hwInfo, -1, "", 0x7FFFFFF, true, true,
								token, callback) )
					return;
				
				// In every other case an unlicense request for this token and license is sent when
				// a CS connection exists, and the license error is reported.
				if ( csConn != null )
					mkv.getLicenseManager().sendAuthenticatedUnLicenseRequest(csConn, token, license, 1, null);
				fireRegistrationListener(MkvOnBehalfOfRegistrationResult.convertLicenseError(res), token,null);
			}
		};
		
		final MkvAuthenticationListener authenticationListener = new MkvAuthenticationListenerExt()
		{
			public void onCall(String token, MkvAuthenticationResult res) {
				onCallExt(token,res,null);
			}
			
			public void onCallExt(String token, MkvAuthenticationResult res,String customErrMsg) {
				// Only a granted authentication with a CS connection and an accepted license
				// request continues; every other case is converted and reported here together with
				// any custom message.
				if ( res == MkvAuthenticationResult.AUTHENTICATION_GRANTED ) {
					final MkvConnection csConn = clientManager.getCsConnection();
					if ( csConn != null
							&& mkv.getLicenseManager().sendAuthenticatedLicenseRequest(csConn, token, credentials.license, 1, licenseListener) )
						return;
				}
				final MkvOnBehalfOfRegistrationResult onb_res = MkvOnBehalfOfRegistrationResult.convertRegistrationResult(res);
				fireRegistrationListener(onb_res, token,customErrMsg);
			}
		};
		
		OnBehalfOfRegistration(RegistrationInfo credentials, MkvOnBehalfOfRegistrationListener lner)
		{
			this.credentials = credentials;
			this.listener = lner;
		}
		
		boolean sendRegistrationRequest()
		{
			// The request is queued through the connection manager; the return value says whether
			// it was accepted there.
			final MkvAuthenticator req = new MkvAuthenticator(credentials, mkv.getProperties().authenticationConfig, authenticationListener);
			return getClientManager().addAuthRequest(req);
		}
		
	}
	
	//
	
	class AuthenticateUserRequest
	{
		/**
		 * Calls the registration daemon's AuthenticateUser function with the username and password
		 * and reports the outcome to the listener.
		 */
		final String username;

		final String password;
		
		final MkvAuthenticateUserRequestListener listener;
		
		AuthenticateUserRequest(	String username,
								String password,
								MkvAuthenticateUserRequestListener usrlner)
		{
			this.username = username;
			this.password = password;
			this.listener = usrlner;
		}		

		final MkvFunctionCallListener functionListener = new MkvFunctionCallListener()
		{
			public void onResult(MkvFunctionCallEvent event, MkvSupply result)
			{
				try
				{					
				    String success = result.getString(0);
					String error = success;
					int errcode = -1;
					// A result starting with "0:" is success with code 0 and the text after the
					// prefix; anything else keeps code -1 and the whole text. Example: "0:ok"
					// gives 0 and "ok"; "7:locked" gives -1.
					if(success.startsWith("0:")){//0 is success
							errcode = 0;
							error = success.substring(2);//skip the 0:
					}
					if(mkv.isLogEnabled(100))				
						mkv.log.add(100, "PSH:INFO AuthenticateUser result: " +
								"ErrorCode {" + errcode + "} " +
								"ErrorMessage {" + error + "}");
				    listener.onCall(MkvAuthenticationResult.getAuthenticateUserResult(errcode));
				}
				catch (Exception e)
				{
					if(mkv.isLogEnabled(100))				
						mkv.log.add(100, "PSH:ERROR Exception parsing AuthenticateUser result", e);
				    // Any exception while reading the result is reported as a generic error.
				    listener.onCall(MkvAuthenticationResult.AUTHENTICATION_GENERIC_ERROR);					
				}					
			}

			public void onError(MkvFunctionCallEvent event, byte errcode, String error)
			{
				if(mkv.isLogEnabled(100))				
					mkv.log.add(100, "PSH:ERROR AuthenticateUser failed: " +
													"ErrorCode {" + errcode + "} " +
													"ErrorMessage {" + error + "}");				
				// The error byte of a failed call is mapped through MkvAuthenticationResult.
				listener.onCall(MkvAuthenticationResult.getAuthenticationResult(errcode));
			}
		};

		boolean sendAuthenticateUserRequest()
		{
			// The function is "<last registration daemon>.AuthenticateUser"; false is returned if
			// it is not published or the call throws.
			final String functionName = mkv.getLastRegistrationDaemon() + "." + AUTHENTICATE_USER_FUNCTION;
			final MkvFunction function = mkv.getPublishManager().getMkvFunction(functionName);
			if(function == null)
				return false;

			try
			{
				final MkvSupply supply = MkvSupplyFactory.create(new Object[]{username, password});
				function.call(supply, functionListener);
				return true;
			}
			catch (Exception e)
			{
				if(mkv.isLogEnabled(100))				
					mkv.log.add(100, "PSH:ERROR Exception invoking " + AUTHENTICATE_USER_FUNCTION + " function", e);								
			}
			
			return false;
		}
		
	}
	
	/**
	 * <p>Validates a username/password login against the registration daemon.
	 * <p>The listener <code>lner</code> get the result of the username/password validation.
	 * 
	 * @param user The user name for the login. 
     * @param password The password for the login.
     * @param lner The callback to receive the result.
     * @see MkvAuthenticateUserRequestListener
     * @return <code>true</code> if the operation is not failed synchronously.
	 */
	public boolean authenticateUser(	String user,
							    		String password,
							    		MkvAuthenticateUserRequestListener lner)
	{
			
		final AuthenticateUserRequest authlner = new AuthenticateUserRequest(user, password, lner);
		return authlner.sendAuthenticateUserRequest();
	}
	
	/**
	 * Calls the registration daemon's AuthenticationRequest function with an action and key/value
	 * parameters, and parses the reply for the listener.
	 */
	class GenericUserRequest
	{
		private static final String CUSTOM_MESSAGE_SEPARATOR = ",CustomMessage=";

		final String action;

		final Map<String, String> parameters;

		final MkvOnBehalfOfGenericRequestListener listener;
		
		GenericUserRequest(String action, Map<String, String> parameters, MkvOnBehalfOfGenericRequestListener usrlner)
		{
			this.action = action;
			this.parameters = parameters;
			this.listener = usrlner;
		}		

		final MkvFunctionCallListener functionListener = new MkvFunctionCallListener()
		{
			public void onResult(MkvFunctionCallEvent event, MkvSupply result)
			{
				try
				{					
				    String resultStr = result.getString(0);
					String error = resultStr;
					int errcode = -1;
					String customErrMsg = null;
					// the numeric code precedes the first ':'
					int idx = resultStr.indexOf(":");
					// Reply form is "<code>:<message>[,CustomMessage=<text>]". Example:
					// "12:Expired,CustomMessage=Call support" gives code 12, message "Expired" and
					// custom text "Call support". Without a ':' the code stays -1 and the whole
					// reply is the message.
					if(idx != -1) {
						String prefix = resultStr.substring(0,idx);
						// A non-numeric prefix, as in "E1:x", is reported through onException and
						// no result is delivered.
						try {
							errcode = Integer.parseInt(prefix);
						}catch(Exception e) {
							if(mkv.isLogEnabled(100))				
								mkv.log.add(100, "PSH:ERROR AuthenticationRequest result: " +
										"Exception parsing result {" + resultStr + "}",e);
							listener.onException(new MkvGenericUserRequestException("Exception parsing AuthenticationRequest result",e));
							return;
						}
						error = resultStr.substring(idx+1);
					}
					//test if there is a message after the separator
					idx = error.indexOf(CUSTOM_MESSAGE_SEPARATOR);
					// The custom part is split off even when there was no numeric prefix.
					if(idx!=-1) {
						String rest = error;
						error = rest.substring(0,idx);	
						customErrMsg = rest.substring(idx+CUSTOM_MESSAGE_SEPARATOR.length());
					}
					if(mkv.isLogEnabled(100))				
					    mkv.log.add(100, "PSH:ERROR AuthenticationRequest result: " +
														"ErrorCode {" + errcode + "} " +
														"ErrorMessage {" + error + "}");
					listener.onCall(new MkvGenericUserRequestResult(errcode, error),customErrMsg);
				}
				catch (Exception e)
				{
					if(mkv.isLogEnabled(100))				
						mkv.log.add(100, "PSH:ERROR Exception parsing AuthenticationRequest result", e);
				    listener.onException(new MkvGenericUserRequestException("Exception parsing AuthenticationRequest result", e));					
				}					
			}

			public void onError(MkvFunctionCallEvent event, byte errcode, String error)
			{
				if(mkv.isLogEnabled(100))				
					mkv.log.add(100, "PSH:ERROR AuthenticationRequest failed: " +
													"ErrorCode {" + errcode + "} " +
													"ErrorMessage {" + error + "}");				
				listener.onException(new MkvGenericUserRequestException(errcode, error));
			}
		};

		boolean sendGenericRequest()
		{
			final String functionName = mkv.getLastRegistrationDaemon() + "." + AUTHENTICATION_REQUEST_FUNCTION;
			final MkvFunction function = mkv.getPublishManager().getMkvFunction(functionName);
			// Returns false when the function is not published; a call that throws also returns
			// false after logging.
			if(function == null){
				if(mkv.isLogEnabled(100))				
					mkv.log.add(100, "PSH:ERROR Function "+functionName+" not available");
				return false;
			}

			// Layout: the action first, then key and value for each entry, so three parameters
			// need 7 slots. Pair order follows the map's iteration order.
			Object[] paramArray = new Object[1 + parameters.size() * 2];
			int idx = 0;
			paramArray[idx++] = action;
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				paramArray[idx++] = entry.getKey();
				paramArray[idx++] = entry.getValue();
			}

			try
			{
				final MkvSupply supply = MkvSupplyFactory.create(paramArray);
				function.call(supply, functionListener);
				return true;
			}
			catch (Exception e)
			{
				if(mkv.isLogEnabled(100))				
					mkv.log.add(100, "PSH:ERROR Exception invoking " + AUTHENTICATION_REQUEST_FUNCTION + " function", e);								
			}
			
			return false;
		}
		
	}

	/**
	 * <p>On behalf of another component, logins a user against the registration daemon.
	 * 
	 * @param component The logical name of a component for which the request was issued.
	 * @param user The user to be logged in. 
	 * @param password The password for the user to be logged in.
	 * @param license The type of license to be used for this session.
	 * @param lner The callback to receive the result.
	 * @see MkvOnBehalfOfRegistrationListener
     * @return <code>true</code> if the operation is not failed synchronously.
	 */
	public boolean registerOnBehalfOf(
		String component,
	    String user,
	    String password,
	    String license,
	    MkvOnBehalfOfRegistrationListener lner)
	{
		// The shorter overloads pass null for omitted arguments; null host, hardware info and
		// versions are filled in by buildRegistrationInfo.
		return registerOnBehalfOf(component, user, password, null, license, null, null, null, null, lner);
	}		

	/**
	 * <p>On behalf of another component, logins a user against the registration daemon.
	 * 
	 * @param component The logical name of a component for which the request was issued.
	 * @param user The user to be logged in. 
	 * @param password The password for the user to be logged in.
	 * @param newPassword The new password for the user to be logged in.
	 * @param license The type of license to be used for this session.
	 * @param lner The callback to receive the result.
	 * @see MkvOnBehalfOfRegistrationListener
     * @return <code>true</code> if the operation is not failed synchronously.
	 */
	public boolean registerOnBehalfOf(
	    String component,
	    String user,
	    String password,
	    String newPassword,
	    String license,
	    MkvOnBehalfOfRegistrationListener lner)
	{	
		return registerOnBehalfOf(component, user, password, newPassword, license, null, null, null, null, lner);
	}

	/**
	 * <p>On behalf of another component, logins a user against the registration daemon.
	 * 
	 * @param component The logical name of a component for which the request was issued.
	 * @param user The user to be logged in. 
	 * @param password The password for the user to be logged in.
	 * @param newPassword The new password for the user to be logged in.
	 * @param otp One time password provided by the user to avoid reuse of passwords.
	 * @param license The type of license to be used for this session.
	 * @param lner The callback to receive the result.
	 * @see MkvOnBehalfOfRegistrationListener
     * @return <code>true</code> if the operation is not failed synchronously.
	 */
	public boolean registerOnBehalfOf(
	    String component,
	    String user,
	    String password,
	    String newPassword,
	    String otp,
	    String license,
	    MkvOnBehalfOfRegistrationListener lner)
	{	
		return registerOnBehalfOf(component,user,password,newPassword,otp,license,null,null,null,null,lner);
	}

	/**
	 * <p>On behalf of another component, logins a user against the registration daemon.
	 * 
	 * @param component The logical name of a component for which the request was issued.
	 * @param user The user to be logged in. 
	 * @param password The password for the user to be logged in.
	 * @param license The type of license to be used for this session.
	 * @param host
		the <code>string</code> containing the name of the host machine where a vpp is running
	 * @param hwInfo. It contains the VPP information desired to isue the key
	 * @param apiVersion
		the version of <code>mkv</code> 
	 * @param appVersion
		the version of mkvvpp 
	 * @param lner The callback to receive the result.
	 * @see MkvOnBehalfOfRegistrationListener
     * @return <code>true</code> if the operation is not failed synchronously.
	 */
	public boolean registerOnBehalfOf(
	    String component,
	    String user,
	    String password,
		String license,
		String host,
		String hwInfo,
		String apiVersion,
		String appVersion,
		MkvOnBehalfOfRegistrationListener lner)
	{
		return registerOnBehalfOf(component,user,password,null,license,host,hwInfo,apiVersion,appVersion,lner);
	}

	/**
	 * <p>On behalf of another component, logins a user against the registration daemon.
	 * 
	 * @param component The logical name of a component for which the request was issued.
	 * @param user The user to be logged in. 
	 * @param password The password for the user to be logged in.
	 * @param newPassword The new password for the user to be logged in.
	 * @param license The type of license to be used for this session.
	 * @param host
		the <code>string</code> containing the name of the host machine where a vpp is running
	 * @param hwInfo. It contains the VPP information designed have to isue the key
	 * @param apiVersion
		the version of <code>mkv</code> 
	 * @param appVersion
		the version of mkvvpp 
	 * @param lner The callback to receive the result.
	 * @see MkvOnBehalfOfRegistrationListener
     * @return <code>true</code> if the operation is not failed synchronously.
	 */
	public boolean registerOnBehalfOf(
	    String component,
	    String user,
	    String password,
	    String newPassword,
	    String license,
	    String host,
	    String hwInfo,
	    String apiVersion,
	    String appVersion,
	    MkvOnBehalfOfRegistrationListener lner)
	{
		return registerOnBehalfOf(component,user,password,newPassword,null,license,host,hwInfo,apiVersion,appVersion,lner);
	}

	/**
	 * <p>On behalf of another component, logins a user against the registration daemon.
	 * 
	 * @param component The logical name of a component for which the request was issued.
	 * @param user The user to be logged in. 
	 * @param password The password for the user to be logged in.
	 * @param newPassword The new password for the user to be logged in.
	 * @param otp One time password provided by the user to avoid reuse of passwords.
	 * @param license The type of license to be used for this session.
	 * @param host
		the <code>string</code> containing the name of the host machine where a vpp is running
	 * @param hwInfo. It contains the VPP information designed have to isue the key
	 * @param apiVersion
		the version of <code>mkv</code> 
	 * @param appVersion
		the version of mkvvpp 
	 * @param lner The callback to receive the result.
	 * @see MkvOnBehalfOfRegistrationListener
     * @return <code>true</code> if the operation is not failed synchronously.
	 */
	public boolean registerOnBehalfOf(
		    String component,
		    String user,
		    String password,
		    String newPassword,
		    String otp,
		    String license,
		    String host,
		    String hwInfo,
		    String apiVersion,
		    String appVersion,
		    MkvOnBehalfOfRegistrationListener lner)
	{
		// Only the listener is null-checked here; every other argument is passed on as given. The
		// token is taken from the current CS session and is empty without one.
		if(lner == null) throw new NullPointerException();
		final String registrationToken = getRegistrationToken();
		final RegistrationDetails info = buildRegistrationInfo(host, hwInfo, apiVersion, appVersion);
		final OnBehalfOfRegistration reglner = new OnBehalfOfRegistration(
													new RegistrationInfo(
															registrationToken,
														    component,
															user,
															password,
															newPassword,
															otp,
															"aaa",
															info.host,
															info.hwInfo,
															license,
															info.apiVersion,
															info.appVersion),
													lner);
		
		return reglner.sendRegistrationRequest();
	}

	/**
	 * <p>Log out a user using the registration token identifying the registration attempt on the component side,
	 * not on the registration daemon side.
	 * 
	 * @param component The logical name of a component for which the unlog was issued.
	 * @param token The token identifying the registration attempt.
	 * @return <code>true</code> if the operation is not failed synchronously.
	 */
	public boolean unregisterOnBehalfOf(String component, String token)
	{
		// Returns false without a CS connection. No listener is passed, so the result for this
		// token is not delivered anywhere.
		final MkvConnection csConn = clientManager.getCsConnection();		
		return csConn != null ? sendUnregistration(csConn, component, token, null) : false;
	}

	/**
	 * <p>On behalf of another component, unlogs a user previously logged in, by specifying its unique log in number.
	 * When the unlog termitates, a result is returned to <code>unregistrationListener</code>.
	 * @param componentName The logical name of a component for which the unlog was issued.
	 * @param authenticationToken The unique log in number of the user to be unlogged.
     * @param unregistrationListener The callback to receive the result.
     * @see MkvOnBehalfOfUnregistrationListener
	 */
	public void unregisterOnBehalfOf(String componentName, String authenticationToken, MkvOnBehalfOfUnregistrationListener unregistrationListener) {
		onBehalfOfService.unregister(componentName, authenticationToken, unregistrationListener);
	}

	/**
	 * <p>On behalf of another component, unlogs a user previously logged in, by specifying its unique log in number.
	 * <p>When the unlog termitates, a result is returned to <code>lner</code>.
	 * @param component The logical name of a component for which the unlog was issued.
	 * @param token The unique log in number of the user to be unlogged.
     * @param lner The callback to receive the result.
     * @see MkvOnBehalfOfUnRegistrationListener
	 */
	public boolean unregisterOnBehalfOf(String component, String token, MkvOnBehalfOfUnRegistrationListener lner)
	{
		// Returns false without a CS connection; otherwise the pending-token rule of
		// sendUnregistration applies.
		final MkvConnection csConn = clientManager.getCsConnection();		
		return csConn != null ? sendUnregistration(csConn, component, token, lner) : false;
	}

	/**
	 * <p>Checks the validity of the registration token associated with its caller or not.
	 * The check is asynchronous, so a listener gets the result by the value <code>true</code> if the 
	 * token is registered.
	 * @param callerInfo The caller whose token needs the check.
	 * @param lner The listener that gets the result of the operation.
	 * @return <code>true</code> if the asynchronous request succeeded to start.
	 * @see MkvPlatform#getRegistrationToken()
	 * @see MkvCheckTokenCompletionListener
	 */
	public boolean checkToken(MkvCallerInfo callerInfo, MkvCheckTokenCompletionListener lner) {
		if(callerInfo == null)
			throw new NullPointerException("MkvCallerInfo cannot be null");
		if(lner == null)
			throw new NullPointerException("MkvCheckTokenCompletionListener cannot be null");
		// Only MkvCallerInfoImpl instances, including subclasses, can be checked; any other
		// implementation throws NullPointerException.
		if(MkvCallerInfoImpl.class.isAssignableFrom(callerInfo.getClass())) {
			final MkvCallerInfoImpl impl = (MkvCallerInfoImpl)callerInfo;
			return checkToken(impl.getCallerName(), impl.getRegistrationToken(), lner);
		}
		else
			throw new NullPointerException("MkvCallerInfo cannot be inspected");
	}
	//implementation
	public boolean checkToken(String component, String token, MkvCheckTokenCompletionListener lner) {
		// Returns true once the call has been sent, and the answer comes later. Returns false when
		// there is no CS connection, the function is not published or the call throws.
		boolean result = false;
		MkvFunction tokenFunction = getCheckTokenFunction();
		if(tokenFunction != null) {
			MkvSupply args = MkvSupplyFactory.create(new Object[] { component, token });
			try {
				tokenFunction.call(args, new MkvFunctionCallListener() {
					MkvCheckTokenCompletionListener completionListener = lner;
					public void onError(MkvFunctionCallEvent event, byte errcode, String error) {
						completionListener.onCall(false);
					}
					public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
						boolean ok = false;
						try {
							String res = result.getString(0);
							// Any result starting with "0" counts as a valid token; a call error
							// or an unreadable result gives false.
							ok = res.startsWith("0");
						}
						catch(MkvException e1) { }
						completionListener.onCall(ok);
					}
				});
				result = true;
			} 
			catch(MkvException e1) { 
			}    			
		}
		return result;
	}

	MkvFunction getCheckTokenFunction() {
		MkvFunction function = null;
		MkvConnection csConn = getClientManager().getCsConnection();
		if(csConn != null) {
			StringBuilder sb = new StringBuilder();
			// The function name is the CS connection's local address followed by
			// ".AuthenticateCheckToken".
			sb.append(csConn.getLocalAddress()).append(".AuthenticateCheckToken");
			function = mkv.getPublishManager().getMkvFunction(sb.toString());
		}
		return function;
	}
	
	/**
	 * <p>Tells whether a connection with a given component exists.
	 * @param component The other component.
	 * @return <code>true</code> if the component is connected.
	 */
	public boolean isConnected(String component) {
		return clientManager.findConnectionByName(component) != null;
	}
        
    class PlatformEventListener implements MkvPlatformListener {
		public void onComponent(MkvComponent component, boolean start) {}
		public void onConnect(String component, boolean status) {}
		/**
		 * Event value 1 clears the user, group and profile maps; value 5 sends the deferred
		 * warnings. Other values are ignored.
		 */
		public void onMain(MkvPlatformEvent event) {
			switch(event.intValue()) {
			case 1:
				clearReferenceData();
				break;

			case 5:
				flushDeferredMessages();
				break;

			default:
				break;
			}
		}
    }

    private final static String USER_GROUP_LOG_PREFIX = "PSH::UserGroupProfile: ";
    
	/**
	 * Daemon reference-data chains. In each field pair the first entry is read as the name or
	 * member and the second as the id or container, so swapping them breaks updateNameMap and
	 * updateRelationMap.
	 */
	enum SystemChainKind implements Subscribable{
		SYS_C_PLATFORM_USERS (new String[]{"UserName", "UserID"}),
		SYS_C_GROUPS (new String[] {"GroupName", "GroupID"}),
		SYS_C_USERGROUP (new String[] {"UserID", "GroupID"}),
		SYS_C_PROFILES (new String[] {"Name", "ID"}),
		SYS_C_USERPROFILE (new String[] {"UserID", "ProfileID"}),
		SYS_C_GROUPPROFILE (new String[] {"GroupID", "ProfileID"});

		private String[] fieldsToSubscribe;
		
		public static SystemChainKind[] allChains() {
			return SystemChainKind.values().clone();
		}
		
		/**
		 * Enum.valueOf throws IllegalArgumentException for an unknown name.
		 */
		public static SystemChainKind fromName(String name) {
			return Enum.valueOf(SystemChainKind.class, name);
		}
		
		private SystemChainKind(String[] fieldsToSubscribe) {
			this.fieldsToSubscribe = fieldsToSubscribe;
		}

		/**
		 * @param name of the chain to look
		 * @return the chain kind for the name or null
		 */
		public static SystemChainKind fromDaemonChainName(String name) {
			// Matches by suffix in declaration order, so "X.SYS_C_USERGROUP" gives
			// SYS_C_USERGROUP; no match gives null.
			for (SystemChainKind chain : allChains()) {
				if(name.endsWith(chain.name())) {
					return chain;
				}
			}
			return null;
		}

		@Override
		public String[] getFieldsToSubscribe() {
			return fieldsToSubscribe;
		}
	}

	/**
	 * Each pair is cleared under the same lock its writer uses.
	 */
	private void clearReferenceData() {
		synchronized(userIdsByName) {
			userIdsByName.clear();
			userNamesById.clear();
		}
		synchronized(groupIdsByName) {
			groupIdsByName.clear();
			groupNamesById.clear();
		}
		synchronized(profileIdsByName) {
			profileIdsByName.clear();
			profileNamesById.clear();
		}
		synchronized(groupsByUser) {
			groupsByUser.clear();
			usersByGroup.clear();
		}
		synchronized(profilesByUser) {
			profilesByUser.clear();
			usersByProfile.clear();
		}
		synchronized(profilesByGroup) {
			profilesByGroup.clear();
			groupsByProfile.clear();
		}
	}
	
	/**
	 * Example: daemon RD1 and SYS_C_GROUPS give the chain
	 * "EUR.SYS_C_GROUPS.__SYSTEM_RD1.SYS_C_GROUPS". A chain not found is skipped and any exception
	 * is only logged.
	 */
	private void subscribeChain(LogDelegate mkvLog, SystemChainKind chainKind) {
		mkvLog.log(100, USER_GROUP_LOG_PREFIX + "Starting subscriptions of Daemon reference data chain: "+chainKind);
		try {
			final MkvChain mkvChain = mkv.getPublishManager().getMkvChain("EUR." + chainKind.name() + ".__SYSTEM_"
					+ mkv.getLastRegistrationDaemon() + "." + chainKind.name());
			if(null != mkvChain){
				mkvChain.subscribe(new ChainSupplyListener(mkv, mkvLog, USER_GROUP_LOG_PREFIX, new DaemonChainListener(mkvLog, chainKind), chainKind));		
			}
		}catch(Exception e){
			mkvLog.logWithException(100, USER_GROUP_LOG_PREFIX + "Subscription of chain failed:", e);
		}
	}
	
	/**
	 * Chain kinds whose download has completed; emptied once all six have been seen.
	 */
	private final Set<Object> loadedChains = new HashSet<Object>(); 

	/**
	 * Routes each chain record to the matching name maps or relation maps.
	 */
	class DaemonChainListener implements SupplyListener {
		
		private final LogDelegate daemonLog;
		private final SystemChainKind chainKind;

		public DaemonChainListener(LogDelegate mkvLog,SystemChainKind chainKind) {
			this.daemonLog = mkvLog;
			this.chainKind = chainKind;
		}

		public boolean hasPending() {
			return true;
		}

		public void flush() {
			daemonLog.log(100, USER_GROUP_LOG_PREFIX + "Download started: " + chainKind.toString());
		}

		public void update(Subscribable chainKind, MkvSupply supply, Map<String, Integer> fieldIndexes, ChangeType op) {
			daemonLog.log(30, USER_GROUP_LOG_PREFIX + "OnUpdate: " + chainKind.toString());
			try {
				// Kinds not listed here are ignored; an exception on one record is logged and
				// later records still apply.
				if(chainKind == SystemChainKind.SYS_C_PLATFORM_USERS)
					updateNameMap(userIdsByName, userNamesById, chainKind, supply, fieldIndexes, op);
				else if(chainKind == SystemChainKind.SYS_C_GROUPS)
					updateNameMap(groupIdsByName, groupNamesById, chainKind, supply, fieldIndexes, op);
				else if(chainKind == SystemChainKind.SYS_C_PROFILES)
					updateNameMap(profileIdsByName, profileNamesById, chainKind, supply, fieldIndexes, op);
				else if(chainKind == SystemChainKind.SYS_C_USERGROUP)
					updateRelationMap(groupsByUser, usersByGroup, chainKind, supply, fieldIndexes, op);
				else if(chainKind == SystemChainKind.SYS_C_USERPROFILE)
					updateRelationMap (profilesByUser, usersByProfile, chainKind, supply, fieldIndexes, op);
				else if(chainKind == SystemChainKind.SYS_C_GROUPPROFILE)
					updateRelationMap(profilesByGroup, groupsByProfile, chainKind, supply, fieldIndexes, op);
			}
			catch(Exception e) {
				daemonLog.logWithException(100, 
												USER_GROUP_LOG_PREFIX + "Failed to react to supply in Daemon chain data: " + chainKind.toString(), 
												e);
			}
		}
		
		private void updateNameMap(
				Map<String, Integer> map,
				Map<Integer, String> reverseMap,
				Subscribable chainKind,
				MkvSupply supply,
				Map<String, Integer> fieldIndexes,
				ChangeType op
		)
		throws Exception {
			String[] fields= chainKind.getFieldsToSubscribe();
			// Both field names must be present in fieldIndexes; a missing one throws and the
			// record is dropped by the handler in update.
			String name = supply.getString(fieldIndexes.get(fields[0]).intValue());
			int id = supply.getInt(fieldIndexes.get(fields[1]).intValue());
			daemonLog.log(100, USER_GROUP_LOG_PREFIX + chainKind.name() + " {" + name + "} Id {" + id + "}");
			synchronized(map) {
				// Any change other than REMOVE is applied as an insert or update. On REMOVE both
				// entries are removed, keyed by the name and id carried in the record.
				if(op != ChangeType.REMOVE) {
					map.put(name, id);
					reverseMap.put(id, name);
				}
				else {
					map.remove(name);
					reverseMap.remove(Integer.valueOf(id));
				}
			}						
		}
		
		private void updateRelationMap(
				Map<Integer, Set<Integer>> map,
				Map<Integer, Set<Integer>> reverseMap,				
				Subscribable chainKind,
				MkvSupply supply,
				Map<String, Integer> fieldIndexes,
				ChangeType op)
		throws Exception {
				String[] fields= chainKind.getFieldsToSubscribe();
	
				int entityId = supply.getInt(fieldIndexes.get(fields[0]).intValue());
				int containerId = supply.getInt(fieldIndexes.get(fields[1]).intValue());
				daemonLog.log(100, USER_GROUP_LOG_PREFIX + chainKind.name() + " {" + entityId + "} into {" + containerId + "}");
				// Both directions change under the lock of the first map, so a reader holding that
				// lock sees them in step.
				synchronized(map) {
					updateRelationSet(map, entityId, containerId, op);
					updateRelationSet(reverseMap, containerId, entityId, op);
				}						
		}
		
		private void updateRelationSet(
				Map<Integer, Set<Integer>> map,
				int id1, 
				int id2,
				ChangeType op) {
			// A REMOVE for an unknown id creates an empty set; sets emptied by removal stay in the
			// map, and the getters treat them like missing ones.
			Set<Integer> set = map.get(id1);
			if(set == null)
				map.put(id1, set = new HashSet<Integer>());
			if(op != ChangeType.REMOVE)
				set.add(id2);
			else
				set.remove(id2);
		}
		
		public void add(Subscribable chainKind) {
			daemonLog.log(100, USER_GROUP_LOG_PREFIX + "Chain completed: " + chainKind.toString());
			loadedChains.add(chainKind);
			// Because a Set is used, a chain completing twice counts once. When all six kinds have
			// completed the stream manager is told and the set is cleared, so a later full reload
			// triggers it again.
			if(loadedChains.size()==SystemChainKind.allChains().length) {
				daemonLog.log(100, USER_GROUP_LOG_PREFIX + "Notifying all chain downloaded for REGISTER_IDLE");
				loadedChains.clear(); // be safe in case of chains get removed
				mkv.getStreamManager().onReferenceDataLoaded();
			}
		}
	}
	
	Set<Integer> getGroupsOfUser(int userId) {
		synchronized(groupsByUser) {
			// Returns a fresh set, so callers may keep or change it without touching the maps; an
			// unknown id gives an empty set.
			final Set<Integer> result = new HashSet<Integer>();
			final Set<Integer> set = groupsByUser.get(userId);
			if(set != null)
				result.addAll(set);
			return result;
		}
	}

	Set<Integer> getUsersOfGroup(int groupId) {
		synchronized(groupsByUser) {
			final Set<Integer> result = new HashSet<Integer>();
			final Set<Integer> set = usersByGroup.get(groupId);
			if(set != null)
				result.addAll(set);
			return result;
		}
	}
	
	Set<Integer> getUsersOfProfile(int profileId) {
		synchronized(profilesByUser) {
			final Set<Integer> result = new HashSet<Integer>();
			final Set<Integer> set = usersByProfile.get(profileId);
			if(set != null)
				result.addAll(set);
			return result;
		}
	}

	Set<Integer> getGroupsOfProfile(int profileId) {
		synchronized(profilesByGroup) {
			final Set<Integer> result = new HashSet<Integer>();
			final Set<Integer> set = groupsByProfile.get(profileId);
			if(set != null)
				result.addAll(set);
			return result;
		}
	}

	Set<Integer> getProfilesOfUser(int userId) {
		synchronized(profilesByUser) {
			final Set<Integer> result = new HashSet<Integer>();
			final Set<Integer> set = profilesByUser.get(userId);
			if(set != null)
				result.addAll(set);
			return result;
		}
	}
	
	Set<Integer> getProfilesOfGroup(int groupId) {
		synchronized(profilesByGroup) {
			final Set<Integer> result = new HashSet<Integer>();
			final Set<Integer> set = profilesByGroup.get(groupId);
			if(set != null)
				result.addAll(set);
			return result;
		}
	}
	
	/**
	 * <p>Modifies the credentials of a user logged on the registration daemon.
	 * <p>A result code is returned via callback to listener argument.
	 * @param user 			The user to change the password to.
	 * @param oldPassword	The old password attributed to the user.
	 * @param newPassword	The new password to attribute to the user.
	 * @param lner 			The callback to receive the result.
	 * @see MkvOnBehalfOfGenericRequestListener
     * @return <code>true</code> if the operation has not failed synchronously.
	 */
	public boolean changePasswordOnBehalfOf(
	    String user,
	    String oldPassword,
	    String newPassword,
	    MkvOnBehalfOfGenericRequestListener lner)
	{	
		// Sends ChangePassword with the Username, OldPassword and NewPassword fields.
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(USERNAME_FIELD, user);
		parameters.put(OLD_PASSWORD_FIELD, oldPassword);
		parameters.put(NEW_PASSWORD_FIELD, newPassword);		
		return genericRequestOnBehalfOf(CHANGE_PASSWORD_FUNCTION, parameters, lner);
	}		

	/**
	 * <p>Modifies the credentials of a user logged on the registration daemon.
	 * <p>A result code is returned via callback to listener argument.
	 * @param user 			The user to change the password to.
	 * @param oldPassword	The old password attributed to the user.
	 * @param newPassword	The new password to attribute to the user.
	 * @param otp 			One time password provided by the user to avoid password reuse.
	 * @param lner 			The callback to receive the result.
	 * @see MkvOnBehalfOfGenericRequestListener
     * @return <code>true</code> if the operation has not failed synchronously.
	 */
	public boolean changePasswordOnBehalfOf(
	    String user,
	    String oldPassword,
	    String newPassword,
	    String otp,
	    MkvOnBehalfOfGenericRequestListener lner)
	{	
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(USERNAME_FIELD, user);
		parameters.put(OLD_PASSWORD_FIELD, oldPassword);
		parameters.put(NEW_PASSWORD_FIELD, newPassword);	
		// OTP is added only when given, so a null otp sends the same request as the shorter
		// overload.
		if(otp!=null) {
			parameters.put(OTP_FIELD, otp);	
		}
		return genericRequestOnBehalfOf(CHANGE_PASSWORD_FUNCTION, parameters, lner);
	}	

	/**
	 * <p>Modifies the credentials of a user logged on the registration daemon.
	 * <p>A result code is returned via callback to listener argument.
	 * @param user 			The user to change the password to.
	 * @param oldPassword	The old password attributed to the user.
	 * @param newPassword	The new password to attribute to the user.
	 * @param component		The component on behalf of which the password is changed.
	 * @param license		The license attributed to the specified component.
	 * @param host			The host running the component on behalf of which the password is changed.
	 * @param lner 			The callback to receive the result.
	 * @see MkvOnBehalfOfGenericRequestListener
     * @return <code>true</code> if the operation has not failed synchronously.
	 */
	public boolean changePasswordOnBehalfOf(
	    String user,
	    String oldPassword,
	    String newPassword,
	    String component,
	    String license,
	    String host,
	    MkvOnBehalfOfGenericRequestListener lner)
	{	
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(USERNAME_FIELD, user);
		parameters.put(OLD_PASSWORD_FIELD, oldPassword);
		parameters.put(NEW_PASSWORD_FIELD, newPassword);
		parameters.put(COMPONENT_NAME_FIELD, component);
		// The license value is sent in the ComponentType field.
		parameters.put(COMPONENT_TYPE_FIELD, license);
		parameters.put(HOST_NAME_FIELD, host);		
		return genericRequestOnBehalfOf(CHANGE_PASSWORD_FUNCTION, parameters, lner);
	}

	/**
	 * <p>Modifies the credentials of a user logged on the registration daemon.
	 * <p>A result code is returned via callback to listener argument.
	 * @param user 			The user to change the password to.
	 * @param oldPassword	The old password attributed to the user.
	 * @param newPassword	The new password to attribute to the user.
	 * @param otp 			One time password provided by the user to avoid password reuse.
	 * @param component		The component on behalf of which the password is changed.
	 * @param license		The license attributed to the specified component.
	 * @param host			The host running the component on behalf of which the password is changed.
	 * @param lner 			The callback to receive the result.
	 * @see MkvOnBehalfOfGenericRequestListener
     * @return <code>true</code> if the operation has not failed synchronously.
	 */
	public boolean changePasswordOnBehalfOf(
	    String user,
	    String oldPassword,
	    String newPassword,
	    String otp,
	    String component,
	    String license,
	    String host,
	    MkvOnBehalfOfGenericRequestListener lner)
	{	
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(USERNAME_FIELD, user);
		parameters.put(OLD_PASSWORD_FIELD, oldPassword);
		parameters.put(NEW_PASSWORD_FIELD, newPassword);
		parameters.put(COMPONENT_NAME_FIELD, component);
		parameters.put(COMPONENT_TYPE_FIELD, license);
		parameters.put(HOST_NAME_FIELD, host);	
		if(otp!=null) {
			parameters.put(OTP_FIELD, otp);	
		}
		return genericRequestOnBehalfOf(CHANGE_PASSWORD_FUNCTION, parameters, lner);
	}

	/**
	 * <p>On behalf of another component, sends a generic request to the registration daemon.
	 * A result code is returned via callback to listener argument.
	 *
	 * @param action   		The action that defines what the request is (e.g. login, logout, refresh, change password, etc.).
	 * @param parameters	A map of attributes (key-value pairs) defining user and component identities,
	 						as well as the action in the generic request. Attributes depend on the action defined.
	 * @param lner 			The callback to receive the result.
	 * @see MkvOnBehalfOfGenericRequestListener
     * @return <code>true</code> if the operation has not failed synchronously.
	 */
	public boolean genericRequestOnBehalfOf(
	    String action,
	    Map<String, String> parameters,
	    MkvOnBehalfOfGenericRequestListener lner)
	{
		final GenericUserRequest reglner = new GenericUserRequest(action, parameters, lner);
		return reglner.sendGenericRequest();
	}
	
    /*
     * User interface
     */
	private final AtomicInteger requestIdCounter = new AtomicInteger(0);
	/**
	 * Ids come from incrementAndGet, so the first request is 1. Each listener stays here until its
	 * completion arrives or its send fails.
	 */
	private final ConcurrentHashMap<Integer,MkvAuthenticationRequestCreationListener> pendingAuthCreations = new ConcurrentHashMap<Integer, MkvAuthenticationRequestCreationListener>();
	
	/**
	 * <p>Sends an authentication request to launch a URL for an important action to be performed by a user.
	 * This kind of interface triggers a notification that can eventually open a web page to ask user interaction
	 * and give an answer back to a reply url passed to this function.
	 *
	 * @param replyURL  The server endpoint that receive the asynchronous result of the user interface.
	 * @param context   Opaque string data.
	 * @param serviceId The unique string identifying the service capable of presenting an URL for specific commands.
	 * @param extraParameters Additional parameters of the request.
	 * @param listener It receives the details about the result of the request creation.
     * @return <code>true</code> if the operation has not failed synchronously.
	 */
	public boolean createAuthenticationRequest(
				String replyURL,
				String context,
				String serviceId,
				String extraParameters,
				MkvAuthenticationRequestCreationListener listener) {
		MkvConnection cs_conn = mkv.getPlatform().getClientManager().getCsConnection();
		// Without a CS connection the listener gets NOT_REGISTERED synchronously and nothing is
		// stored.
		if(cs_conn == null) {
			listener.onFailure(MkvAuthenticationRequestCreationResult.NOT_REGISTERED, null);
			return false;
		}
		else {
			int requestId = requestIdCounter.incrementAndGet();
			// The listener is stored before sending, so a completion that arrives quickly still
			// finds it. ConcurrentHashMap rejects null values, so a null listener throws
			// NullPointerException here.
			pendingAuthCreations.put(requestId, listener);
			if ( mkv.log != null && mkv.isLevelEnabled(100) ) {
				mkv.log.add(100,
						"PSH::AuthenticationRequestCreate: "+ requestId + ", " +replyURL + ", " + context + ", " + serviceId);
			}						
			try {
				cs_conn.sendReply(requestId, replyURL, context, serviceId, null, null, null, extraParameters);
				return true;
			}
			catch(Exception e) {
				if ( mkv.log != null && mkv.isLevelEnabled(100) ) {
					mkv.log.add(100,"PSH::AuthenticationRequestCreate FAILED: "+ requestId,e);
				}
				// On a failed send the entry is removed, the listener gets GENERIC_ERROR with the
				// exception text, and false is returned.
				pendingAuthCreations.remove(requestId);
				listener.onFailure(MkvAuthenticationRequestCreationResult.GENERIC_ERROR, e.getMessage());
			}
			return false;
		}
	}
	
	/**
	 * <p>Sends an authentication request to launch a URL for an important action to be performed by a user.
	 * This kind of interface triggers a notification that can eventually open a web page to ask user interaction
	 * and give an answer back to a reply url passed to this function.
	 *
	 * @param replyURL  The server endpoint that receive the asynchronous result of the user interface.
	 * @param context   Opaque string data.
	 * @param serviceId The unique string identifying the service capable of presenting an URL for specific commands.
	 * @param compType  The platform site of the component.
	 * @param host The host machine where the component is running.
	 * @param hwInfo	Hardware information used to identify the machine, e.g. cpu, disk, etc.
	 * @param extraParameters Additional parameters of the request.
	 * @param listener It receives the details about the result of the request creation.
     * @return <code>true</code> if the operation has not failed synchronously.
	 */
	public boolean createAuthenticationRequest(
				String replyURL,
				String context,
				String serviceId,
				String compType,
				String host,
				String hwInfo,
				String extraParameters,
				MkvAuthenticationRequestCreationListener listener) {
		MkvConnection cs_conn = mkv.getPlatform().getClientManager().getCsConnection();
		if(cs_conn == null) {
			listener.onFailure(MkvAuthenticationRequestCreationResult.NOT_REGISTERED, null);
			return false;
		}
		else {
			// Same flow as the shorter overload, with component type, host and hardware
			// information also sent.
			final int requestId = requestIdCounter.incrementAndGet();
			pendingAuthCreations.put(requestId, listener);
			if ( mkv.log != null && mkv.isLevelEnabled(100) ) {
				mkv.log.add(100,
						"PSH::AuthenticationRequestCreate: "+ requestId + ", " +
						replyURL + ", " +
						context + ", " +
						serviceId + ", " +
						compType + ", " +
						host + ", " +
						hwInfo);
			}						
			try {
				cs_conn.sendReply(requestId, replyURL, context, serviceId, compType, host, hwInfo, extraParameters);
				return true;
			}
			catch(Exception e) {
				if ( mkv.log != null && mkv.isLevelEnabled(100) ) {
					mkv.log.add(100,"PSH::AuthenticationRequestCreate FAILED: "+ requestId,e);
				}
				pendingAuthCreations.remove(requestId);
				listener.onFailure(MkvAuthenticationRequestCreationResult.GENERIC_ERROR, e.getMessage());
			}
			return false;
		}
	}
	
	void onAuthenticationRequestCompleted(int requestId,int errCode,String customErrorMessage,MkvAuthenticationRequestInfo info) {
		MkvAuthenticationRequestCreationResult result = MkvAuthenticationRequestCreationResult.convertFromCode(errCode);
		if ( mkv.log != null && mkv.isLevelEnabled(100) ) {
			mkv.log.add(100,
					"PSH::AuthenticationRequestCreate COMPLETED: "+ requestId +
					", Code: " + errCode +
					"(" + result.toString() + ")" +
					" Message: " + customErrorMessage);
		}
		// remove makes each listener fire at most once; an unknown or already completed id is only
		// logged.
		MkvAuthenticationRequestCreationListener listener = pendingAuthCreations.remove(requestId);
		if(listener!=null) {
    		if(result == MkvAuthenticationRequestCreationResult.SUCCESS)
    			listener.onSuccess(info);
        	else
        		listener.onFailure(result,customErrorMessage);
		}
	}
    /*
     * warnings
     */
    ArrayList<String> deferredMessages = new ArrayList<String>();
	void sendOrDeferWarning(String message) {
		// Warnings are sent at once only while registration is OK, and a failed send is dropped;
		// in any other state they are queued until the flush.
		if (getRegistrationStatus() == MkvRegistrationStatus.OK) {
			try {
				sysMessage(SYS_WARNING_code,message);
			}
			catch(Exception e) { }
		} else {
			synchronized (deferredMessages) {
				deferredMessages.add(message);
			}
		}
	}
	private void flushDeferredMessages() {
        ArrayList<String> list = null;
        // The queue is copied and emptied under the lock and sent outside it, so warnings can be
        // queued during the flush. Queued messages go out at SYS_WARNING_code, and any that fail are
        // not queued again.
        synchronized (deferredMessages) {
            list = (ArrayList<String>) deferredMessages.clone();
            deferredMessages.clear();
		}
		Iterator<String> iter = list.iterator();
		while(iter.hasNext()) {
			String message = iter.next();
			try {
				sysMessage(SYS_WARNING_code,message);
			}
			catch(Exception e) { }
		}
	}
}//MkvPlatform
