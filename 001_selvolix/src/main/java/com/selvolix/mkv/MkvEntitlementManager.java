/*
 * Routes permission checks, rule listings and entitlement queries to entitlement services and
 * caches their answers per source. Services are found from published functions named
 * "<source>.<suffix>" and from component events, which also set one shared serviceStatus and tell
 * registered service listeners about changes. The eval overloads only push requests onto
 * per-source queues held in queryCacheAndQueueBySource. A 10 ms timer started on the platform
 * START event drains those queues: it answers from the cache, calls the source's function, or
 * gives up once the request is older than ent_reqtimeout. Caches are cleared when a service is
 * added, when a source's status record shows a new timestamp or sequence id, and when the local
 * day changes. Every read or write of that map, its caches or its queues holds the lock of the map
 * itself.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.bulkentitlements.MkvEntitlementEngine;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.mkv.enums.MkvEntitlementServiceStatus;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvMQSubscribeAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvEntitlementListEvalListener;
import com.selvolix.mkv.events.MkvEntitlementRequestEvalListener;
import com.selvolix.mkv.events.MkvEntitlementServiceListener;
import com.selvolix.mkv.events.MkvEntitlementsQueryExecuteListener;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvMQSubscribeListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.mkv.messagequeue.MkvMQSubscribeConf;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Managing user's permissions
 * </p>
 * <p>
 * This class supports and manages the request of user's permissions on ION Data.
 * </p>
 * <p>
 * A component that wants to integrate itself with this permission system, must
 * expose one publication of Function named "checkUserEntitlement", and have on
 * the path the name of the component that will reply to this request.
 * </p>
 * <p>
 * The relative permissions about who, when, where, what will be managed by the
 * Entitlement Component.
 * </p>
 */
@Keep
@KeepPublicClassMemberNames
public class MkvEntitlementManager {
	private final Mkv mkv ;
	/**
	 * Read once from the properties. "_AUTODISCOVERY_" turns on autodiscovery mode, "" accepts a
	 * function of any source in manageFCallPub, and any other value accepts only functions of that
	 * source.
	 */
	private final String ent_source ;
	/**
	 * In seconds. manageQueue multiplies it by 1000 before comparing it with a request's age in
	 * milliseconds.
	 */
	private final int ent_reqtimeout ;
	/**
	 * Either the instance passed to the constructor or a DataEntitlementManager_Impl created
	 * there. It is started by start().
	 */
	private final DataEntitlementManager dataEntitlementManager ;
	private final EntitlementDBStatusHandler entitlementDBStatusHandler ;
	
	/**
	 * Component type that checkServiceUpDown treats as an entitlement server without looking for a
	 * connection.
	 */
	static final String MKV_ENTSERVER_COMP_TYPE = "ENTITLEMENT_SERVER" ;
     static final String MKV_ENT_SOURCE = "ENT_SOURCE" ;
     static final String DEFAULT_ENT_SOURCE = "" ;
	 static final String AUTODISCOVERY_ENT_SOURCE = "_AUTODISCOVERY_" ;
	 
	 /**
	  * Configuration item: expiration in seconds (integer)
	  */
	 static final String MKV_ENT_REQTIMEOUT = "ENT_REQTIMEOUT" ;
	 
	 /**
	  * Default for MKV_ENT_REQTIMEOUT: expiration in seconds (60 seconds)
	  */
	 static final int DEFAULT_REQTIMEOUT = 60 ;
	 
	 /**
	  * <p>
	  * Suffix for function of entitlement
	  * </p>
	  */
	 static final String PSHENT_FCALL_SUFFIX = "checkUserEntitlement";

	 /**
	  * <p>
	  * Suffix for function of entitlement queries
	  * </p>
	  */
	 static final String PSHENT_FQUERYCALL_SUFFIX = "queryUserEntitlements";
	 
	 /**
	  * <p>
	  * Suffix for function of entitlement (generic)
	  * </p>
	  */
	 static final String PSHENT_FGENCALL_SUFFIX = "checkUserByFeatureEntitlement";
	 
	 /**
	  * <p>
	  * Suffix for function of entitlement (list)
	  * </p>
	  */
	 static final String PSHENT_FLISTCALL_SUFFIX = "getUserRules";
	 
	 /**
	  * In milliseconds: 10 ms
	  */
	 static final int REQ_QUEUE_POLLING_INTERVAL = 10 ;

	 /**
	  * In milliseconds: 3 s
	  */
	 static final int DAY_CHANGE_CHECK_INTERVAL = 3000 ;

	 /**
	  * For fairness with other Timer callbacks, the Entitlement Timer's callback of eval's queue processing
	  * can't iterate over more than MAX_REQ_AMOUNT_TO_PROCESS evaluations
	  */
	 static final int MAX_REQ_AMOUNT_TO_PROCESS = 2000 ;

	 //Fields for managing the entitlement component
	 private String serviceName;
	 private String serviceType;
	 /**
	  * Set together with serviceName whenever a function is adopted. For the default queue key "",
	  * manageQueue checks haveEntService with this source.
	  */
	 private String serviceSource; // serverName can change during the PSH lifecycle, so here i stash away the source name per se
     /**
      * Starts DOWN. Publications move it to UP or AVAILABLE, and an unpublish or component loss
      * moves it back. notifyEntitlementServiceListeners reads it to pick the callback.
      */
     private MkvEntitlementServiceStatus serviceStatus = MkvEntitlementServiceStatus.DOWN;
     /**
      * Holds MkvEntitlementServiceListener objects. It is guarded by the manager's own monitor and
      * copied before listeners are called.
      */
     private ArrayList eventHndlList = new ArrayList();
	 
	 private static final int EVALMODE_UNKNOWN = 0 ;
	 /**
	  * EVALMODE_CACHE, EVALMODE_FN_CALL and EVALMODE_NO_ES only appear as numbers in manageQueue
	  * log lines, to show whether a request was settled from the cache, by a function call, or by
	  * expiry.
	  */
	 private static final int EVALMODE_CACHE = 1 ;
	 private static final int EVALMODE_FN_CALL = 2 ;
	 private static final int EVALMODE_NO_ES = 3 ;
	 
	 private static final int DB_STATUS_NONE = 0 ;
	 private static final int DB_STATUS_ADD = 1 ;
	 private static final int DB_STATUS_RWT = 2 ;
	 private static final int DB_STATUS_DEL = 3 ;
	 /**
	  * Only DB_STATUS_GENERIC_UPDATE is produced, by onFullUpdate. esDBUpdateHandler ignores
	  * DB_STATUS_NONE.
	  */
	 private static final int DB_STATUS_GENERIC_UPDATE = 4 ;
	 
	 private static final String ENTD_SOURCE_CURRENCY = "EUR" ;
	 private static final String ENTD_SOURCE_INSTRUMENT = "ES_C_ENTITLEMENT_SOURCE" ;
	 /**
	  * Evaluates to "EUR.ES_R_ENT_STATUS.". Status record names are built by appending
	  * "<source>.<name>".
	  */
	 private static final String ENTD_STATUS_RECORD_PREFIX = ENTD_SOURCE_CURRENCY + ".ES_R_ENT_STATUS." ;

	 /**
	  * Maps the integer before the first ':' of a service reply. 0 gives ALLOW, 1 gives DENY, 3 to
	  * 5 give NOTAVAIL, and anything else, including 2 and negative values, gives PERMERROR. For
	  * example, a reply "1:..." becomes DENY.
	  */
	 static private final MkvEntitlementPermission esResponse2Permission(int errCode) {
		 MkvEntitlementPermission perm ;
		 
		 switch (errCode) {
		 case 0:
			 perm = MkvEntitlementPermission.ALLOW ;
			 break ;
		 case 1:
			 perm = MkvEntitlementPermission.DENY ;
			 break ;
		 case 3:
		 case 4:
		 case 5:
			 perm = MkvEntitlementPermission.NOTAVAIL ;
			 break ;
		 default:
			 perm = MkvEntitlementPermission.PERMERROR ;
		 }
		 return perm ;
	 }
	 
	/**
	 * Both timers stay null until the platform START event calls startTimerTasks. stopMkvTimer
	 * tolerates the null case.
	 */
	CheckForDayChangeTask checkForDayChangeTask = null;
	ProcessQueuedRequestsTask processQueuedRequestsTask = null;
	/**
	 * Functions used for the default queue key "". manageFCallPub sets them when it adopts a
	 * function, and manageFCallUnPub clears only func.
	 */
	MkvFunction func = null;
	MkvFunction query = null;
	MkvFunction genFunc = null;
	MkvFunction listFunc = null;
     
    /**
     * One per source key. The cache maps a request key string to an MkvEntitlementPermission, and
     * the queue holds requests still waiting to be settled. Both are guarded by the lock on
     * queryCacheAndQueueBySource.
     */
    class QueryCacheAndQueue {
    	final HashMap queryCache ;
    	final EntitlementsQueue queryOutQueue ;
    	
    	QueryCacheAndQueue() {
			queryCache = new HashMap() ;
			queryOutQueue = new EntitlementsQueue() ;
		}
    }
    
    /**
	 * key: data entitlement service source 
	 * value=QueryCacheAndQueue
	 * Query Cache and QueryOutQueue on a per Source basis
	 */
    HashMap queryCacheAndQueueBySource = new HashMap() ;

    /**
     * Entitlement Services currently up and managed
     */
    HashSet availableEntServices = new HashSet() ;

    /**
     * A source with no entry yet is skipped. Queued requests are left alone, so after a reset they
     * miss the cache and cause new function calls.
     */
    public void resetQueryCache(String src) {
    	// Clear the local cache of the given source and of the default source
    	
    	synchronized(queryCacheAndQueueBySource) {
    		QueryCacheAndQueue queryCacheAndQueue = (QueryCacheAndQueue)queryCacheAndQueueBySource.get(src) ;
    		
    		if (null!=queryCacheAndQueue) {
    			queryCacheAndQueue.queryCache.clear() ;
    		}
    		
    		queryCacheAndQueue = (QueryCacheAndQueue)queryCacheAndQueueBySource.get("") ;
    		
    		if (null!=queryCacheAndQueue) {
    			queryCacheAndQueue.queryCache.clear() ;
    		}
    	}
    }
    
    /**
     * Registers one service type of a source as "T<type>-<source>" and makes sure a status entry
     * exists for it. The cache of that source and of "" is then cleared, so answers given before
     * this service appeared are not reused.
     */
    private void addEntService(String src, int t) {
    	if(mkv.checkLog(40)) {
    		mkv.log.add(40, "PSH::Entitlement Cache Reset, Source {"+src+"}, Type {"+t+"}") ;
    	}
    	synchronized(availableEntServices) {
    		availableEntServices.add("T"+t+"-"+src) ;
    	}
    	if(mkv.checkLog(100)) {
    		mkv.log.add(100, "PSH::Entitlement Added Service T"+t+"-"+src) ;
    	}
    	entitlementDBStatusHandler.createDbStatusEntry(src) ;
		resetQueryCache(src) ;
    }
    
    /**
     * Drops the service key and the source's status entry, so later status record updates for it
     * are ignored. The cache is not cleared here.
     */
    private void removeEntService(String src, int t) {
    	if(mkv.checkLog(40)) {
    		mkv.log.add(40, "PSH::Entitlement Service Remove {"+src+"}, Type {"+t+"}") ;
    	}
    	synchronized(availableEntServices) {
    		availableEntServices.remove("T"+t+"-"+src) ;
    	}
    	entitlementDBStatusHandler.destroyDbStatusEntry(src) ;
    }
    
    /**
     * Keys pair a request type with a source, for example type 2 and source "A" give "T2-A".
     * manageQueue sends a request only when its type's key is present.
     */
    boolean haveEntService(String key, int t) {
    	boolean ret ;
    	
    	synchronized(availableEntServices) {
    		ret = availableEntServices.contains("T"+t+"-"+key) ;
    	}
		if(mkv.checkLog(100)) {
			mkv.log.add(100, "PSH::Entitlement Searched Service T"+t+"-"+key+" = "+ret) ;
		}
    	
    	return ret ;
    }

    /**
     * For "" this returns the adopted func. For any other source it looks the function up by name,
     * for example "A.checkUserEntitlement". A null result makes the send methods throw
     * MkvException.
     */
    MkvFunction getEntFunctionBySource(String source) {
    	return source.equals("")? func: 
    		mkv.getPublishManager().getMkvFunction(source+"."+MkvEntitlementManager.PSHENT_FCALL_SUFFIX) ;
    }

    /**
     * Same lookup as getEntFunctionBySource, for the query function of the source.
     */
    MkvFunction getEntFunctionQueryBySource(String source) {
    	return source.equals("")? query: 
    		mkv.getPublishManager().getMkvFunction(source+"."+MkvEntitlementManager.PSHENT_FQUERYCALL_SUFFIX) ;
    }
    
    /**
     * Same lookup, for the by-feature check function of the source.
     */
    MkvFunction getEntFunctionGenericsBySource(String source) {
    	return source.equals("")? genFunc: 
    		mkv.getPublishManager().getMkvFunction(source+"."+MkvEntitlementManager.PSHENT_FGENCALL_SUFFIX) ;
    	}

	/**
	 * Same lookup, for the rule-listing function of the source.
	 */
	MkvFunction getEntFunctionListBySource(String source) {
    	return source.equals("")? listFunc: 
    		mkv.getPublishManager().getMkvFunction(source+"."+MkvEntitlementManager.PSHENT_FLISTCALL_SUFFIX) ;
	}

	/**
	 * Remembers the last timestamp and sequence id seen in each source's status record. It listens
	 * for full record updates, and a change in either value clears that source's cache through
	 * esDBUpdateHandler.
	 */
	private class EntitlementDBStatusHandler implements MkvRecordListener {
		
		// Records keeping track of ES internal DB state
		private class ES_DB_Status {
			/**
			 * Timestamp and sequence id start at 0, so the first full update with either value
			 * non-zero counts as a change and resets the cache.
			 */
			String dbName="" ;
			int timestamp=0 ;
			int seqId=0 ;
			int lastEvent=0 ;
		}
		
		/**
		 * Maps a source to its ES_DB_Status. It is guarded by the handler's monitor. Its keys are
		 * also the sources whose status records checkStatusRecordPublish subscribes.
		 */
		private HashMap dbStatusHT = new HashMap() ;
		
		/**
		 * key: source, value: persistent subscription of its own status record
		 */
		private HashMap statusRecordSets = new HashMap() ;
		
		/**
		 * Only refreshes an existing entry. An update for a source that was never registered, or
		 * was already removed, leaves the table unchanged.
		 */
		private synchronized void updateDbStatus(String src, int timestamp, int seqId, String dbName, int event) {
			
			ES_DB_Status dbStatus = (ES_DB_Status) dbStatusHT.get(src) ;
			
			if ( null != dbStatus ) {
				dbStatus.dbName = dbName ;
				dbStatus.timestamp = timestamp ;
				dbStatus.seqId = seqId ;
				dbStatus.lastEvent = event ;
			}

		}
		
		/**
		 * Returns false for an unknown source, so records of sources without an entry never
		 * trigger a cache reset.
		 */
		private synchronized boolean isDBChanged(String src, int timestamp, int seqId) {
			
			ES_DB_Status dbStatus = (ES_DB_Status) dbStatusHT.get(src) ;
			
			if ( null == dbStatus ) {
				return false ;
			} else {
				return ( dbStatus.timestamp != timestamp || dbStatus.seqId != seqId ) ;
			}
		}
		
		/**
		 * An existing entry is kept, so publishing another function type of the same source does
		 * not lose the values last seen.
		 */
		synchronized void createDbStatusEntry(String src) {
			if (null==dbStatusHT.get(src)) {
				dbStatusHT.put(src, new ES_DB_Status())  ;
			}
		}

		synchronized void destroyDbStatusEntry(String src) {
			dbStatusHT.remove(src) ;
		}
		

		/**
		 * A record not yet published (null) or already subscribed by this handler is skipped. A
		 * failed subscription is ignored. Each onPublishIdle tries again.
		 */
		private void subscribeRecord(String name) {
			MkvRecord rec = mkv.getPublishManager().getMkvRecord(name) ;
			
			if (rec != null && !rec.isSubscribed(this)) {
				try {
					rec.subscribe_int_noentcheck(this) ;
				} catch (MkvException e) {}
			}
		}

		/**
		 * Example: source "A" with serviceName "S" gives "EUR.ES_R_ENT_STATUS.A.S".
		 */
		private String makeDBRecordName(String src) {
			return (ENTD_STATUS_RECORD_PREFIX + src + "." + serviceName) ;
		}

		/**
		 * The record of an external source is named after the source twice:
		 * EUR.ES_R_ENT_STATUS.&lt;source&gt;.&lt;source&gt;. A second open replaces the stored set.
		 */
		void openStatusRecord(String src) {
			String name = ENTD_STATUS_RECORD_PREFIX + src + "." + src ;
			// A new set is created on every open. Any set stored earlier for the same source is
			// closed once the map holds the new one.
			MkvPersistentRecordSet set = mkv.getSubscribeManager().persistentSubscribe(this) ;
			MkvPersistentRecordSet previous = (MkvPersistentRecordSet) statusRecordSets.put(src, set) ;
			if (previous != null) {
				previous.close() ;
			}
			set.add(name) ;
			// The fields subscribed are the three that onFullUpdate reads.
			set.subscribe(new String[]{"Timestamp" , "SeqId" , "DbName"}) ;
			if(mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::Entitlement Opened PersistentSubscription for External Service Status Record: "+name) ;
			}
		}

		void closeStatusRecord(String src) {
			// An unknown source only leads to the log line.
			MkvPersistentRecordSet set = (MkvPersistentRecordSet) statusRecordSets.remove(src) ;
			if (set != null) {
				set.close() ;
			}
			if(mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::Entitlement Closed PersistentSubscription for External Service Status Record: "+ENTD_STATUS_RECORD_PREFIX + src + "." + src) ;
			}
		}

    	/**
	     * Subscribe to the entitlement status records of the known sources
	     * i.e.: EUR.ES_R_ENT_STATUS.&lt;source&gt;.&lt;service name&gt;
	     */

		void checkStatusRecordPublish() {
			Object srcChoice[] ;

			synchronized(this) {
	        	dbStatusHT.keySet().iterator() ;
	        	
	        	// The keys are copied under the monitor, so subscribing the records runs without
	        	// holding it.
	        	srcChoice = dbStatusHT.keySet().toArray() ;
			}
        	
        	for (int i=0 ; i < srcChoice.length ; i++) {
        		subscribeRecord(makeDBRecordName((String)srcChoice[i])) ;
        	}
			
		}

		/**
		 * Partial updates are ignored, so changes are only detected from full updates.
		 */
		public void onPartialUpdate(MkvRecord record, MkvSupply supply,
				boolean isSnapshot) {}

		public void onFullUpdate(MkvRecord record, MkvSupply supply,
				boolean isSnapshot) {

        	// The values come from the record's own current image, not from the supply argument.
        	MkvSupply image = record.getSupply() ;
        	
        	// Check if the TimeStamp/SeqID of the status record are different from our copy
        	// record.getName() should be "EUR.ES_R_ENT_STATUS.<source>.<service name>"
		    
        	try {
				int fieldIndex[] = record.getMkvType().getFieldIndexes(new String[]{"Timestamp" , "SeqId" , "DbName"}) ;
				
				int timestamp = image.getInt(fieldIndex[0]) ;
				int seqId = image.getInt(fieldIndex[1]) ;
				String dbName = image.getString(fieldIndex[2]) ;
				// Takes the third dot-separated part of the record name. For example
				// "EUR.ES_R_ENT_STATUS.A.S" gives source "A".
				String src = record.getName().split("\\.")[2] ;
				
				// The new values are stored only when one of them differs, and only then is the
				// source's cache cleared.
				if (isDBChanged(src, timestamp, seqId)) {
					updateDbStatus(src, timestamp, seqId, dbName, DB_STATUS_GENERIC_UPDATE) ;
					esDBUpdateHandler(DB_STATUS_GENERIC_UPDATE, record.getName(), src) ;
				}
				
			} catch (MkvException e) {
				// If a field cannot be read, the stored values and the cache stay as they were.
				return ;
			}
		}
	}
	
    /**
     * The source is registered before its record is subscribed, so the first update already
     * finds an entry to compare with.
     */
    public void registerExternalStatusRecord(String src) {
    	entitlementDBStatusHandler.createDbStatusEntry(src) ;
    	entitlementDBStatusHandler.openStatusRecord(src) ;
    }

    /**
     * Removing the entry first makes updates that arrive while the record closes be ignored.
     */
    public void deregisterExternalStatusRecord(String src) {
    	entitlementDBStatusHandler.destroyDbStatusEntry(src) ;
    	entitlementDBStatusHandler.closeStatusRecord(src) ;
    }

    /**
     * Any event other than DB_STATUS_NONE clears the cache of the given source and of "". The
     * second argument receives the record name and is only passed along.
     */
    private void esDBUpdateHandler(int event, String dbName, String src) {
    	if (event != DB_STATUS_NONE) {
        	if(mkv.checkLog(40)) {
        		mkv.log.add(40, "PSH::Entitlement Cache Reset, Source {"+src+"}, Event: {"+event+"}") ;
        	}
        	
        	resetQueryCache(src) ;
		}
	}
	
	/**
	 * Every 3 s it computes a day number as local milliseconds divided by 86,400,000; for example
	 * 172,800,000 gives day 2. When that number differs from the one last seen, the cache of every
	 * source is cleared.
	 */
	private class CheckForDayChangeTask extends InternalMkvTimer {

		/**
		 * Taken when the task is built at START, so the first tick only resets if the day has
		 * already changed since then.
		 */
		private int lastResetDate = (int) ( MkvDate.getLocaltime() / (1000l*60l*60l*24l)  ) ;
		
		CheckForDayChangeTask(Mkv mkv) {
			super(mkv,"CheckForDayChange",DAY_CHANGE_CHECK_INTERVAL,null) ;
		}

		public boolean call(long t, Object ud) {
			
			int nowDate = (int) ( MkvDate.getLocaltime() / (1000l*60l*60l*24l)  ) ;

			if (lastResetDate != nowDate) {
				// Day change has been detected
				if(mkv.checkLog(100)) {
					mkv.log.add(100, "PSH::Entitlement Date change: resetting cache") ;
				}
				synchronized(queryCacheAndQueueBySource) {
					for (Iterator it = queryCacheAndQueueBySource.values().iterator(); it.hasNext(); ) {
						((QueryCacheAndQueue) it.next()).queryCache.clear() ;
					}
				}
				lastResetDate = nowDate ;
			}
			
			return true ;
		}
	};

	/**
	 * A null listener is skipped. Anything the listener throws is swallowed, so one failing
	 * listener cannot stop the queue pass or the reply callback that called it.
	 */
	void localCompletionManager(final MkvEntitlementRequest req, final MkvEntitlementRequestEvalListener lner, final MkvEntitlementPermission permission) {
		if (null!= lner) {
			try {
				lner.onRequestEvaluated(req, permission);
			} catch (Exception e) {} 
		}
	}
	
	/**
	 * Same as localCompletionManager, for query results. The iterator is null on errors and
	 * expiry.
	 */
	void localQueryCompletionManager(final MkvEntitlements.Query query, final MkvEntitlementsQueryExecuteListener lner, final MkvEntitlementPermission permission, final MkvEntitlements.EntitlementsIterator iterator) {
		if (null!= lner) {
			try {
				lner.onQueryExecuted(query, permission, iterator);
			} catch (Exception e) {} 
		}
	}

	/**
	 * Reports the end of a rule listing. It is used for normal ends and for every failure of a
	 * list request alike.
	 */
	void localListCompletionManager(final MkvEntitlementRequest req, final MkvEntitlementListEvalListener llner) {
		if (null!= llner) {
			try {
				llner.onEnumerationEnded(req);
			} catch (Exception e) {} 
		}
	}
	
	/**
	 * Creates an empty entry the first time a key is used. Callers must hold the lock on
	 * queryCacheAndQueueBySource because the map is a plain HashMap.
	 */
	private QueryCacheAndQueue getQueryCacheAndQueueBySource(String key) {
    	QueryCacheAndQueue queryCacheAndQueue = (QueryCacheAndQueue) queryCacheAndQueueBySource.get(key) ;

    	if (null==queryCacheAndQueue) {
			queryCacheAndQueue = new QueryCacheAndQueue() ;
			queryCacheAndQueueBySource.put(key, queryCacheAndQueue) ;
    	}
    	
		return queryCacheAndQueue ;
	}
	
	/**
	 * Handles replies to check calls of request types 0 and 2 and stores the permission in the
	 * request's own source cache.
	 */
	private class EntitlementFCallListener implements MkvFunctionCallListener {

		private final MkvEntitlementRequest req ;
		private final MkvEntitlementRequestEvalListener lner ;
		
		EntitlementFCallListener(MkvEntitlementRequest req, MkvEntitlementRequestEvalListener lner) {
			this.req = req ;
			this.lner = lner ;
		}
		
		/**
		 * A call error gives PERMERROR and nothing is cached.
		 */
		public void onError(MkvFunctionCallEvent event, byte errCode, String errStr) {
			localCompletionManager(req, lner, MkvEntitlementPermission.PERMERROR) ;
		}

		/**
		 * The leading code of the reply picks the permission. Whatever it maps to, NOTAVAIL and
		 * PERMERROR included, is cached under req.key(). Only a non-numeric code or a failed read
		 * gives PERMERROR without a cache entry.
		 */
		public void onResult(MkvFunctionCallEvent event, MkvSupply result) {

			MkvEntitlementPermission perm ;
			
			try {
				// Parse the result string to check whether it was a permission or permission error or timeout
				
				String aux[] = result.getString(0).split(":") ;
				int errorCode = Integer.parseInt(aux[0]) ;
				
				perm = esResponse2Permission(errorCode) ;
				
				synchronized(queryCacheAndQueueBySource) {
					// Insert the permission in the cache
					String key = req.getDataEntitlementServiceSource() ;
					QueryCacheAndQueue queryCacheAndQueue = getQueryCacheAndQueueBySource(key) ;
					queryCacheAndQueue.queryCache.put(req.key(), perm) ;
				}
				
			} catch (NumberFormatException e) {
				perm = MkvEntitlementPermission.PERMERROR ;
			} catch (MkvException e) {
				perm = MkvEntitlementPermission.PERMERROR ;
			}

			localCompletionManager(req, lner, perm) ;
		}
	}

	/**
	 * Handles replies to query calls, of the form "<code>:<payload>". The payload becomes an
	 * EntitlementsIterator and, if the query asks for it, fills the cache with ALLOW entries.
	 */
	private class EntitlementFQueryCallListener implements MkvFunctionCallListener {

		private final MkvEntitlements.Query query ;
		private final MkvEntitlementsQueryExecuteListener lner ;
		
		EntitlementFQueryCallListener(MkvEntitlements.Query query, MkvEntitlementsQueryExecuteListener lner) {
			this.query = query ;
			this.lner = lner ;
		}
		
		public void onError(MkvFunctionCallEvent event, byte errCode, String errStr) {
			localQueryCompletionManager(query, lner, MkvEntitlementPermission.PERMERROR, null) ;
		}

		public void onResult(MkvFunctionCallEvent event, MkvSupply result) {

			MkvEntitlementPermission perm ;
			MkvEntitlements.EntitlementsIterator iterator = null ;
				
			try {
				// Parse the result string to check whether it was a permission or permission error or timeout
				
				String aux[] = result.getString(0).split(":") ;
				int errorCode = Integer.parseInt(aux[0]) ;
				
				perm = esResponse2Permission(errorCode) ;
				
				String key = query.getEntSource() ;
				if (mkv.checkLog(100)) {
					mkv.log.add(100, "PSH::Entitlement Execute Query for " + query.getUser() + " on source "+key+" Response: "+result.getString(0)) ;
				}
				
				// Only a reply with exactly one ':' carries results. A bare "0", or a reply with
				// more colons, is reported as DENY with a null iterator.
				if (aux.length == 2) {
					iterator = new MkvEntitlements.EntitlementsIterator(aux[1]) ;
					
					if (query.getPopulate()) {
						synchronized(queryCacheAndQueueBySource) {
							while (iterator.hasNext()) {
								MkvEntitlements.Element curr[] = (MkvEntitlements.Element [])iterator.next() ;
								
								StringBuilder sb = new StringBuilder() ;
								// Each element group becomes one key: the first element's name and
								// source followed by the names of the next three. The key is
								// cached as ALLOW in the query's source.
								sb
								.append(curr[0].getName()).append(curr[0].getSource())
								.append(curr[1].getName())
								.append(curr[2].getName())
								.append(curr[3].getName()) ;
								
								// Insert the permission in the cache
								QueryCacheAndQueue queryCacheAndQueue = getQueryCacheAndQueueBySource(key) ;
								queryCacheAndQueue.queryCache.put(sb.toString(), MkvEntitlementPermission.ALLOW) ;
							}
						}
						
						// Rewinds the iterator after the cache pass, so the listener still sees
						// every element.
						iterator.restart() ;
					}
					
				} else {
					perm = MkvEntitlementPermission.DENY ;
				}
				
			} catch (NumberFormatException e) {
				perm = MkvEntitlementPermission.PERMERROR ;
			} catch (MkvException e) {
				perm = MkvEntitlementPermission.PERMERROR ;
			}

			localQueryCompletionManager(query, lner, perm, iterator) ;
		}
	}
	
    /**
     * Delivers the rules of one list request as they arrive on a message queue, and ends the
     * enumeration when the queue closes.
     */
    private class MQSubscribeListener implements MkvMQSubscribeListener {
    	private final MkvEntitlementRequest req ;
		private final MkvEntitlementListEvalListener lner ;

		public MQSubscribeListener(MkvEntitlementRequest req, MkvEntitlementListEvalListener lner) {
			this.req = req ;
			this.lner = lner ;
		}

		public void onUpdate(MkvMQSubscribeEvent event) {
			// A SUPPLY action carries one rule: two strings and a numeric code mapped like a function
			// reply. CLOSE ends the enumeration. Other actions are ignored.
			switch (event.getSubscribeAction().intValue()) {
			case MkvMQSubscribeAction.SUPPLY_code:
				if (null!=lner) {
					try {
						// A failure to read a field, or an exception from the listener, is only
						// logged. The enumeration goes on and still ends on CLOSE.
						lner.onAuthorizationRule(req, event.getSupply().getString(0), event.getSupply().getString(1), esResponse2Permission(event.getSupply().getInt(2))) ;
					}
					catch (Exception e) {
						if (mkv.checkLog(100)) {
				    		mkv.log.add(100, "PSH::Entitlement Execute List Failed: exception on reading from Message Queue") ;
				    	}
					}
				}
				break ;
			case MkvMQSubscribeAction.CLOSE_code:
				localListCompletionManager(req, lner) ;
				break ;
			default:
				break ;
			}
		}
	}
	
	/**
	 * Handles replies to list calls. The reply names a message queue, and the rules then arrive
	 * through an MQSubscribeListener rather than in the reply itself.
	 */
	private class EntitlementFListCallListener implements MkvFunctionCallListener {

		private final MkvEntitlementRequest req ;
		private final MkvEntitlementListEvalListener lner ;
		
		EntitlementFListCallListener(MkvEntitlementRequest req, MkvEntitlementListEvalListener lner) {
			this.req = req ;
			this.lner = lner ;
		}
		
		/**
		 * A call error ends the enumeration at once, without any rule.
		 */
		public void onError(MkvFunctionCallEvent event, byte errCode, String errStr) {
			localListCompletionManager(req, lner) ;
		}

		public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
			// Need to parse the string returned by the function call: syntax is <status>:<MQName>
			try {
				// Parse the result string to read Message Queue name
				
				String aux[] = result.getString(0).split("\\:") ;
				
				// Only the number of parts is checked, not the status value. For example "0:Q1"
				// subscribes queue "Q1", while "0" ends the enumeration.
				if (aux.length == 2) {
					MkvMQSubscribe mkvMQSubscribe = Mkv.getInstance().getMQManager().createSubscription(aux[1], new MQSubscribeListener(req, lner), new MkvMQSubscribeConf()) ;
					mkvMQSubscribe.subscribe() ;
				} else {
		    		if (mkv.checkLog(100)) {
			    		mkv.log.add(100, "PSH::Entitlement Execute List Failed: unrecognized Message Queue result string: "+result.getString(0)) ;
			    	}

					localListCompletionManager(req, lner) ;
				}
				
			} catch (MkvException e) {
	    		if (mkv.checkLog(100)) {
		    		mkv.log.add(100, "PSH::Entitlement Execute List Failed: exception on opening Message Queue") ;
		    	}

				localListCompletionManager(req, lner) ;
			}
		}
	}
	
	/**
	 * Arguments are the user, the dumped query, then each custom parameter from firstIndex on,
	 * following nextIndex until it goes negative. For example, parameters at indexes 0 and 1 give
	 * an array of length 4. A missing function is logged and thrown, and manageQueue turns that
	 * into PERMERROR.
	 */
	void sendQuery(MkvEntitlements.Query query, MkvSupply args, MkvEntitlementsQueryExecuteListener lner) throws MkvException {
		MkvFunction f = getEntFunctionQueryBySource(query.getEntSource());
		
		if (f==null) {
			if (mkv.checkLog(100)) { 
				mkv.log.add(100,"PSH::Entitlement Execute Query Failed cause Function Not Found for source "+ query.getEntSource());
			}
			throw new MkvException() ;
		}
		
		Object objs[] = new Object[2+( (args != null)? args.lastIndex()+1 : 0)] ;
		objs[0] = query.getUser() ;
		objs[1] = query.dump(null) ;
		if (args != null) {
			for (int i=args.firstIndex(), idx=0 ; i>=0 ; i=args.nextIndex(i)) {
				objs[2+idx++] = args.getObject(i) ;
			}
		}
		
		f.call(MkvSupplyFactory.create(objs), new EntitlementFQueryCallListener(query, lner));
	}
	
	/**
	 * Runs manageQueue over every source queue every 10 ms.
	 */
	private class ProcessQueuedRequestsTask extends InternalMkvTimer {
		
		ProcessQueuedRequestsTask() {
			super(mkv,"ProcessQueuedRequests",REQ_QUEUE_POLLING_INTERVAL,null) ;
		}

		/**
		 * Sends the six request fields in the order the check function takes them. A null function
		 * throws MkvException.
		 */
		void sendRequest(String key, MkvEntitlementRequest req, MkvEntitlementRequestEvalListener lner) throws MkvException {
    		MkvFunction f = getEntFunctionBySource(key);
    		
    		if (f==null) {
    			throw new MkvException() ;
    		}
    		
    		MkvSupply args = MkvSupplyFactory.create(new Object[]{
                  req.getUser(),
                  req.getServiceType(),
                  req.getServiceName(),
                  req.getServiceContainer(),
                  req.getServiceObject(),
                  req.getFeature()});
            f.call(args, new EntitlementFCallListener(req, lner));
        }

    	/**
    	 * Sends user, namespace, resource path and feature to the source's by-feature check
    	 * function.
    	 */
    	void sendGenerics(String key, MkvEntitlementRequest req, MkvEntitlementRequestEvalListener lner) throws MkvException {
    		MkvFunction f = getEntFunctionGenericsBySource(key);
    		
    		if (f==null) {
    			throw new MkvException() ;
    		}
    		
    		MkvSupply args = MkvSupplyFactory.create(new Object[]{
                  req.getUser(),
                  req.getNamespace(),
                  req.getResourcePath(),
                  req.getFeature()});
            f.call(args, new EntitlementFCallListener(req, lner));
        }
		
    	/**
    	 * Sends user, namespace and feature to the source's listing function. The reply is handled
    	 * by EntitlementFListCallListener.
    	 */
    	void sendList(String key, MkvEntitlementRequest req, MkvEntitlementListEvalListener lner) throws MkvException {
    		MkvFunction f = getEntFunctionListBySource(key);
    		
    		if (f==null) {
    			throw new MkvException() ;
    		}
    		
    		MkvSupply args = MkvSupplyFactory.create(new Object[]{
                  req.getUser(),
                  req.getNamespace(),
                  req.getFeature()});
            f.call(args, new EntitlementFListCallListener(req, lner));
        }
		
		/**
		 * Settles queued items in FIFO order, at most 2000 per tick. Each item is answered from
		 * the cache, sent to a service, or expired. An item that is neither sent nor expired stops
		 * the pass for this queue, so it also holds back every item behind it until the next tick.
		 */
		private void manageQueue(String key, EntitlementsQueue queryOutQueue) {
			for (int reqCounter=0 ; reqCounter<MAX_REQ_AMOUNT_TO_PROCESS && queryOutQueue.size() != 0 ; ) {
				QueueItem item = queryOutQueue.front() ;

				reqCounter++ ;

				MkvEntitlementPermission permission = null ;
				
				// Only types 1 and 2 look in the cache, so checks of type 0 and rule listings
				// always reach the service.
				if (item.request.getType() != 0 && item.request.getType() != 3) { // No cache lookup for request types 0 and 3
					permission = cacheQuery(item.request) ;
				}
				
				if (null != permission) {
					// Cache Hit

					if(mkv.checkLog(100)) {
						mkv.log.add(100, "PSH::Entitlement Eval Request "+item.request+" Counter ("+reqCounter+") Mode ("+EVALMODE_CACHE+")") ;
					}
					
					// A hit is reported through the request listener, and the item is popped
					// below.
					localCompletionManager(item.request, item.lner, permission) ;

				} else if (
						    (key.equals("") && serviceStatus == MkvEntitlementServiceStatus.AVAILABLE && haveEntService(serviceSource, item.request.getType())) ||
						    (!key.equals("") && haveEntService(key, item.request.getType()))
						    ) {
					
					// Cache Miss, Entitlement Service is UP: need to craft a Function Call
					try {
						if(mkv.checkLog(100)) {
							mkv.log.add(100, "PSH::Entitlement Eval Request for Key {"+key+"} "+item.request+" Counter ("+reqCounter+") Mode ("+EVALMODE_FN_CALL+")") ;
						}
						
						// Each type goes to its own function. Replies arrive later through the
						// call listeners, and the item is popped now.
						switch (item.request.getType()) {
						case 0:
							sendRequest(key, item.request, item.lner);
							break;
						case 1:
							sendQuery(item.request.getQuery(), item.request.getCustomParameters(), item.qlner);
							break;
						case 2:
							sendGenerics(key, item.request, item.lner) ;
							break;
						case 3:
							sendList(key, item.request, item.llner) ;
							break;
						}
						
					} catch (MkvException e) {
						// Exception can occur is call fails - for instance, because the Entitlement Service has gone down

						if(mkv.checkLog(100)) {
							mkv.log.add(100, 
									   "PSH::Entitlement Exception during Eval for Key {"+key 
							 		+"} "+item.request+" {"+item.request.getType()+"} " 
							 		+" {"+func+"} " 
							 		+" {"+query+"} "
							 		+" {"+genFunc+"} "
							 		+" {"+listFunc+"}"
									) ;
						}

						// Send failures are reported per type: PERMERROR for checks and queries,
						// and a plain end for rule listings.
						switch (item.request.getType()) {
						case 0:
							localCompletionManager(item.request, item.lner, MkvEntitlementPermission.PERMERROR) ;
							break;
						case 1:
							localQueryCompletionManager(item.request.getQuery(), item.qlner, MkvEntitlementPermission.PERMERROR, null) ;
							break;
						case 2:
							localCompletionManager(item.request, item.lner, MkvEntitlementPermission.PERMERROR) ;
							break;
						case 3:
							localListCompletionManager(item.request, item.llner) ;
							break;
						}
						
					}
				} else {

					// Cache Miss, Entitlement Service is DOWN and the object has not been redispatched yet: need to check for expiration
					
					if ( (MkvDate.getLocaltime()-item.TS) > (ent_reqtimeout*1000) ) {

						// Request Expiration Time happened
						
						if(mkv.checkLog(100)) {
							mkv.log.add(100, "PSH::Entitlement Eval Request for Key {"+key+"} "+item.request+" Counter ("+reqCounter+") Mode ("+EVALMODE_NO_ES+")") ;
						}

						switch (item.request.getType()) {
						case 0:
							localCompletionManager(item.request, item.lner, MkvEntitlementPermission.NOTAVAIL) ;
							break;
						case 1:
							localQueryCompletionManager(item.request.getQuery(), item.qlner, MkvEntitlementPermission.NOTAVAIL, null) ;
							break;
						case 2:
							localCompletionManager(item.request, item.lner, MkvEntitlementPermission.NOTAVAIL) ;
							break;
						case 3:
							localListCompletionManager(item.request, item.llner) ;
							break;
						}

					} else {
						// Object has not expired yet: stop processing this queue
						break;
					}
				}
				// Reached only after the item has been answered, sent or expired.
				queryOutQueue.pop() ;
			}
		}
		
		/**
		 * Holds the map lock for the whole pass. Callers of eval wait meanwhile, and listener
		 * callbacks made here run with the lock held.
		 */
		public boolean call(long t, Object ud) {
			synchronized(queryCacheAndQueueBySource) {
				for(Iterator it = queryCacheAndQueueBySource.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry e = (Map.Entry) it.next() ;
					manageQueue((String)e.getKey(), ((QueryCacheAndQueue)e.getValue()).queryOutQueue) ;
				}
			}

			return true ;
		}
	};

	/**
	 * Builds new timers on each START, so a START after a STOP gets fresh tasks.
	 */
	private void startTimerTasks() {
		checkForDayChangeTask = new CheckForDayChangeTask(mkv) ;
		checkForDayChangeTask.start() ;
		processQueuedRequestsTask = new ProcessQueuedRequestsTask() ;
		processQueuedRequestsTask.start() ;
	}

	private static void stopMkvTimer(InternalMkvTimer t) {
		if (t == null) return ;
		t.close() ;
	}
	
	private void stopTimerTasks() {
		stopMkvTimer(checkForDayChangeTask) ;
		stopMkvTimer(processQueuedRequestsTask) ;
	}
	
    /**
     * Entitlement object is a Function
     */
	private class PublishListener implements MkvPublishListener {
		
		/**
		 * Accepts only names of exactly two dot-separated parts ending in a known suffix; for
		 * example "A.checkUserEntitlement" registers type 0 for "A". Service keys are added before
		 * the source filter, so named-source requests can use services the filter rejects. A true
		 * result makes the caller notify the service listeners.
		 */
		private boolean manageFCallPub(MkvFunction func){
			//parse the component name
			boolean ret = true ;
			String[] aux = func.getName().split("\\.") ;
			boolean standardEntitlement = aux.length == 2 && PSHENT_FCALL_SUFFIX.equals(aux[1]) ;
			boolean advancedEntitlement = aux.length == 2 && PSHENT_FQUERYCALL_SUFFIX.equals(aux[1]) ;
			boolean genericsEntitlement = aux.length == 2 && PSHENT_FGENCALL_SUFFIX.equals(aux[1]) ;
			boolean listEntitlement = aux.length == 2 && PSHENT_FLISTCALL_SUFFIX.equals(aux[1]) ;
	
			// Check whether function is one we manage - add entitlement source to the table of functions
			
			if  (standardEntitlement||advancedEntitlement||genericsEntitlement||listEntitlement) {	
				if (standardEntitlement) {
					addEntService(aux[0], 0);
				}
				if (advancedEntitlement) {
					addEntService(aux[0], 1);
				}
				if (genericsEntitlement) {
					addEntService(aux[0], 2);
				}
				if (listEntitlement) {
					addEntService(aux[0], 3);
				}

				// The publishing component supplies serviceName and, outside autodiscovery,
				// serviceType.
				MkvComponent originator = mkv.getPlatform().getComponent(func.getOrig());
				
				// In autodiscovery mode any source is adopted and the status goes straight to
				// AVAILABLE.
				if(isAutoDiscoveryMode()) {
				    if (standardEntitlement) {
						MkvEntitlementManager.this.func = func;
						serviceName = originator.getName();
						serviceSource = aux[0];
						serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
						if(mkv.checkLog(100)) {
							mkv.log.add(100, "PSH::Entitlement Service Status (UP)-->(AVAILABLE) ["+ serviceName +"] (auto)");
						}
					}
					if (advancedEntitlement) {
						query = func;
						serviceName = originator.getName();
						serviceSource = aux[0];
						serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
						if(mkv.checkLog(100)) {
							mkv.log.add(100, "PSH::Entitlement Query Service Status (UP)-->(AVAILABLE) ["+ serviceName +"] (auto)");
						}
					}
					if (genericsEntitlement) {
						genFunc = func;
						serviceName = originator.getName();
						serviceSource = aux[0];
						serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
						if(mkv.checkLog(100)) {
							mkv.log.add(100, "PSH::Entitlement Generics Service Status (UP)-->(AVAILABLE) ["+ serviceName +"] (auto)");
						}
					}
					if (listEntitlement) {
						listFunc = func;
						serviceName = originator.getName();
						serviceSource = aux[0];
						serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
						if(mkv.checkLog(100)) {
							mkv.log.add(100, "PSH::Entitlement Query Service Status (UP)-->(AVAILABLE) ["+ serviceName +"] (auto)");
						}
					}
				} else if(!ent_source.equals("") && !aux[0].equals(ent_source)){
					
					// A function of a source other than the configured one is not adopted and
					// triggers no notification.
					ret = false;
					
				} else {
					
					if(standardEntitlement){
						MkvEntitlementManager.this.func = func;
						serviceName = originator.getName();
						serviceType = originator.getType();
						serviceSource = aux[0];
						serviceStatus = MkvEntitlementServiceStatus.UP;
	
						if(mkv.checkLog(100)) {
							mkv.log.add(100, "PSH::Entitlement Service Status (DOWN)-->(UP) ["+ serviceName +"]");
						}
	
						// Listeners first get onServiceUp. Once the status is AVAILABLE, the
						// caller's notification gives them onServiceAvailable.
						notifyEntitlementServiceListeners();
						serviceStatus =MkvEntitlementServiceStatus.AVAILABLE;
						
					} 
					if(advancedEntitlement){
						query = func;
						serviceName = originator.getName();
						serviceSource = aux[0];
						serviceType = originator.getType();
						serviceStatus =MkvEntitlementServiceStatus.AVAILABLE;
					}
					if(genericsEntitlement){
						genFunc = func;
						serviceName = originator.getName();
						serviceType = originator.getType();
						serviceSource = aux[0];
						serviceStatus =MkvEntitlementServiceStatus.AVAILABLE;
					}
					if(listEntitlement){
						listFunc = func;
						serviceName = originator.getName();
						serviceType = originator.getType();
						serviceSource = aux[0];
						serviceStatus =MkvEntitlementServiceStatus.AVAILABLE;
					}
					
					if(mkv.checkLog(100)) {
						mkv.log.add(100, "PSH::Entitlement Service Status (UP)-->(AVAILABLE) ["+ serviceName +"]");
					}
					
				}

			} else {
				ret = false;
			}
		
			return ret;
		}
		
		/**
		 * Removes the service key for whichever suffix the name contains. The status changes only
		 * when the current source's check function goes away while AVAILABLE. The query, generic
		 * and list functions stored for "" are kept.
		 */
		private boolean manageFCallUnPub(MkvFunction func) {
			
			String funcName = func.getName() ;
			String tokens[] = funcName.split("\\.") ;
			
			if (tokens.length == 2) {
				// Remove the entitlement source from the table of functions
				if (funcName.contains(PSHENT_FCALL_SUFFIX)) {
					removeEntService(tokens[0], 0) ;
				} else if (funcName.contains(PSHENT_FQUERYCALL_SUFFIX)) {
					removeEntService(tokens[0], 1) ;
				} else if (funcName.contains(PSHENT_FGENCALL_SUFFIX)) {
					removeEntService(tokens[0], 2) ;
				} else if (funcName.contains(PSHENT_FLISTCALL_SUFFIX)) {
					removeEntService(tokens[0], 3) ;
				}
			}

			boolean retval = (serviceStatus == MkvEntitlementServiceStatus.AVAILABLE && funcName.equals (serviceSource+"."+PSHENT_FCALL_SUFFIX)) ;
			
			if (retval) {
	            MkvEntitlementManager.this.func = null ;
	            
	            // Autodiscovery keeps the component as UP, so a new publication can make it
	            // AVAILABLE again. The configured mode drops to DOWN.
	            if(isAutoDiscoveryMode()) {
	            	serviceStatus = MkvEntitlementServiceStatus.UP;
	            	if(mkv.checkLog(100)) {
	            		mkv.log.add(100, "PSH::Entitlement Service Status (AVAILABLE)-->(UP) ["+serviceName+"] (auto)");
	            	}
	            } else {
	            	serviceStatus = MkvEntitlementServiceStatus.DOWN;
	            	if(mkv.checkLog(100)) {
	            		mkv.log.add(100, "PSH::Entitlement Service Status (AVAILABLE)-->(DOWN) ["+serviceName+"]");
	            	}
	            }            
	        }
			
			return retval;
		}
		
        private void checkFCallPubUnpub(MkvObject object, boolean start){
			
			// Function publications are cast to MkvFunction. Other types are
			// ignored.
			if (object.getMkvObjectType().intValue() == MkvObjectType.FUNCTION_code) {
				boolean isStatusChanged ;
					if (start) {
						isStatusChanged = manageFCallPub((MkvFunction)object);
					} else {
						isStatusChanged = manageFCallUnPub((MkvFunction)object);
					}
					
					if(isStatusChanged){
						notifyEntitlementServiceListeners();
					}
			}
		}
		
		public void onPublish(MkvObject object, boolean start, boolean dwl) {
			checkFCallPubUnpub(object, start);
		}

		/**
		 * The start flag is not used. Each call retries the status record subscription of every
		 * source known to the handler.
		 */
		public void onPublishIdle(String component, boolean start) {
			// A publication batch has ended: subscribe to the status records
			// of the known entitlement sources
			
			entitlementDBStatusHandler.checkStatusRecordPublish() ;
			
		}

		public void onSubscribe(MkvObject obj) {
		}
	}
    
	/**
	 * To manage new services arised in the network and
	 * connect to them because they can be entitlement
	 * services.
	 */
	private class PlatformEventListener implements MkvPlatformListener {
		
		/**
		 * A "DM" or "DS" component counts only when a connection with it already exists.
		 */
		private boolean isDaemonForEntitlement(String component, String type) {
			return ((type.equals("DM") || type.equals("DS")) 
					&& null != mkv.getPlatform().getConnectionManager().find(component));
		}
		
		
		/**
		 * Acts only when the auto flag matches the mode. Both callers pass true, so nothing
		 * happens outside autodiscovery. A connect is tried only when no connection with cmp is
		 * found, and a connect failure is just logged.
		 */
		void connectToServer(String cmp, boolean auto){
			if(mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::Entitlement Connect to {"+cmp +"}"+ (auto?" [auto]":""));
			}
			if(auto == isAutoDiscoveryMode()){
				if (null == mkv.getPlatform().getConnectionManager().find(cmp)) {
					try {
						mkv.getPlatform().connect(serviceName, MkvConnectionDir.IN,true,mkv.getProperties().getDefaultConnectionQoS());
					} catch (MkvException e) {
						if(mkv.checkLog(100)) {
							mkv.log.add(100, "PSH::Entitlement Already connected to {"+cmp +"}");
						}
					}
				} else if(mkv.checkLog(100)) {
					mkv.log.add(100, "PSH::Entitlement Already connected to {"+cmp +"}");
				}
			}
		}
		
		/**
		 * From DOWN, the component is adopted and the status moves to UP. While UP with a "DM" or
		 * "DS" service, a new component replaces it and the status stays UP. An AVAILABLE service
		 * is never replaced. True means listeners should be notified.
		 */
		boolean manageServiceUp(MkvComponent component) {
			
			if (serviceStatus == MkvEntitlementServiceStatus.DOWN) {
				serviceName = component.getName() ;
	            serviceType = component.getType() ;
                serviceStatus = MkvEntitlementServiceStatus.UP;
                
                connectToServer(serviceName, true);
                
                if(mkv.checkLog(100)) {
                	mkv.log.add(100, "PSH::Entitlement Service Status (DOWN)-->(UP) [" +serviceName +"]");
                }
                
                return true;
            } else if (serviceStatus == MkvEntitlementServiceStatus.UP && (serviceType.equals("DM") || serviceType.equals("DS"))) {
            	serviceName = component.getName() ;
            	serviceType = component.getType() ;
                
                connectToServer(serviceName, true);
                
                if(mkv.checkLog(100)) {
                	mkv.log.add(100, "PSH::Entitlement Service Status (UP)-->(UP) [" +serviceName +"]");
                }
                
                return true;
            }
			
			return false;
			
		}
		
		/**
		 * Only the loss of the component named serviceName moves the status to DOWN. Other
		 * components, or a status already DOWN, change nothing.
		 */
		boolean manageServiceDown(MkvComponent component) {
			String componentName = component.getName() ;
			
			if(mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::Entitlement Service (DOWN) [" + componentName +","+serviceType+"]");
			}
			
			if (serviceStatus == MkvEntitlementServiceStatus.DOWN) return false ;
			
			if (componentName.equals(serviceName)) {

	        	if(mkv.checkLog(100)) {
	        		mkv.log.add(100, "PSH::Entitlement Service Status (" + serviceStatus +") --> (DOWN) [" +componentName +"]") ; 
	        	}
				serviceStatus = MkvEntitlementServiceStatus.DOWN;
	            return true;
	        }
			
			return false;
		}
		
		void checkServiceUpDown(MkvComponent component) {
			
			String compType = component.getType() ;
			boolean isStatusChanged ;
			
	        // A component counts if it has the entitlement server type, or if it is a daemon with
	        // an existing connection. Its registration state then decides between up and down.
	        if (compType.equals(MKV_ENTSERVER_COMP_TYPE) || isDaemonForEntitlement(component.getName(), compType)) {
				if (component.isRegistered()) {
					isStatusChanged = manageServiceUp(component);
					
				} else {
					isStatusChanged = manageServiceDown(component);
					
				}
				
				if(isStatusChanged){
					notifyEntitlementServiceListeners();
				}
			} 
		}

		/**
		 * Component events are used only in autodiscovery mode. The start flag is ignored in
		 * favour of component.isRegistered().
		 */
		public void onComponent(MkvComponent component, boolean start) {
			if (isAutoDiscoveryMode()) {
				checkServiceUpDown(component);
			}
		}

		public void onConnect(String component, boolean connected) {
		}

		public void onMain(MkvPlatformEvent mkvPlatformEvent) {
			switch (mkvPlatformEvent.intValue()) {
			// START registers the publish listener and starts both timers. STOP stops the
			// timers. The publish listener stays registered.
			case MkvPlatformEvent.START_code :
				mkv.getPublishManager().addPublishListener(new PublishListener()) ;
				startTimerTasks() ;
				break ;
			case MkvPlatformEvent.STOP_code :
				stopTimerTasks() ;
				break ;
			default :
				break ;
			}
			
		}
	}
	
	/**
	 * Registers nothing. Listeners are added by start(), and the publish listener and timers by
	 * the START event.
	 */
	MkvEntitlementManager(Mkv mkv, DataEntitlementManager dem) {
		this.mkv = mkv ;
		this.dataEntitlementManager = (dem != null)? dem : new DataEntitlementManager_Impl(mkv) ;
		this.entitlementDBStatusHandler = new EntitlementDBStatusHandler() ;
		// Keep constants local
		this.ent_source = mkv.getProperties().ent_source ;
		this.ent_reqtimeout = mkv.getProperties().ent_reqtimeout ;
	}

	/**
	 * Adds the platform listener before starting the data entitlement manager. Requests queued
	 * before the START event wait until the timer runs.
	 */
	void start() {
		mkv.getPlatform().addPlatformListener(new PlatformEventListener()) ;
		
		dataEntitlementManager.start() ;
	}
	
	/**
	 * Listeners are copied under the manager's monitor, so they can add listeners while being
	 * called. Each listener gets the callback that matches serviceStatus as read at that moment,
	 * and anything it throws is swallowed.
	 */
	void notifyEntitlementServiceListeners() {
		ArrayList listeners ;
		
		synchronized(this) {
			listeners = (ArrayList)eventHndlList.clone() ;
		}
		
		for (int i=0 ; i < listeners.size() ; i++) {
			try {
				switch (serviceStatus.intValue()) {
				case MkvEntitlementServiceStatus.UP_code:
					((MkvEntitlementServiceListener)listeners.get(i)).onServiceUp() ;
					break ;
				case MkvEntitlementServiceStatus.AVAILABLE_code:
					((MkvEntitlementServiceListener)listeners.get(i)).onServiceAvailable() ;
					break ;
				case MkvEntitlementServiceStatus.DOWN_code:
					((MkvEntitlementServiceListener)listeners.get(i)).onServiceDown() ;
					break ;
				}
				
			} catch (Exception e) {} 
		}
	}

	/**
	 * Returns the data entitlement manager.
	 */

	DataEntitlementManager getDataEntitlementManager() {
		return dataEntitlementManager ;
	}

	/**
	 * <P>
	 * Returns the configured name of the component to which we consider
	 * connecting to request permissions.
	 * </P>
	 * 
	 * @return the <code>String</code> with the name of the entitlement's server.
	 */
	public String getConfigServiceSource() {
		return ent_source;
	}
	/**
	 * <P>
	 * Returns the expiration time (in seconds) for requests
	 * </P>
	 * 
	 * @return the expiration time in seconds.
	 */
	public int getRequestExpirationValue() {
		return ent_reqtimeout;
	}
	
	/**
	 * True only when the configured source is exactly "_AUTODISCOVERY_".
	 */
	public boolean isAutoDiscoveryMode() {
		return getConfigServiceSource().equals(AUTODISCOVERY_ENT_SOURCE);
	}
    
    public MkvEntitlementServiceStatus getServiceStatus(){
        return serviceStatus;
    }
    
    public String getCurrentServiceSource() {
    	return serviceSource;
    }

	/**
	 * Adds the specified mkv entitlement service listener to receive mkv
	 * entitlement service events from this entitlement manager.
	 * 
	 * @param lner
	 *            the mkv entitlement service listener.
	 */
    public synchronized void addEntitlementServiceListener(MkvEntitlementServiceListener lner) {
		// A null listener is rejected. Nothing prevents adding the same listener twice, in which
		// case it is notified twice.
		if (lner == null) {
			throw new NullPointerException();
		}
		eventHndlList.add(lner);
	}

	/**
	 * Evaluates a request of permission. When the server has replied, notifies
     * the listener.
	 * 
	 * @param req permission to evaluate.
	 * @param lner listener.
	 */
    public void eval(MkvEntitlementRequest req,
			MkvEntitlementRequestEvalListener lner) {
    	// Accepts only request types 0 and 2. Other types go through the list overload or the
    	// query overloads.
    	if ((req == null) || (lner == null)) {
			throw new NullPointerException();
		}

    	// Checks for consistency between action requested and the type of request's key  
    	if ((req.getType() != 0) && (req.getType() != 2)) {
    		throw new IllegalArgumentException() ;
    	}
    	
        if(mkv.checkLog(100)) {
        	mkv.log.add(100, "PSH::Entitlement Insert Request "+req);
        }
		synchronized(queryCacheAndQueueBySource) {
	        // The request is only queued under its own source. The cache check and the send happen
	        // later on the timer thread, so the listener is never called from inside eval.
	        getQueryCacheAndQueueBySource(req.getDataEntitlementServiceSource()).queryOutQueue.push(new MkvEntitlementRequest(req), lner);
		}
	}

    /**
	 * Evaluates a request of permission list. When the server has replied, notifies the listener.
	 * 
	 * @param req request for list rules.
	 * @param llner listener.
	 */
    public void eval(MkvEntitlementRequest req,
			MkvEntitlementListEvalListener llner) {
    	// Accepts only type 3. The listener later receives the rules and always an end of
    	// enumeration, whether the listing succeeds, fails or expires.
    	if ((req == null) || (llner == null)) {
			throw new NullPointerException();
		}

    	// Check for consistency between action requested and the type of request's key
    	if (req.getType() != 3) {
    		throw new IllegalArgumentException() ;
    	}
    	
        if(mkv.checkLog(100)) {
        	mkv.log.add(100, "PSH::Entitlement Insert List Request "+req);
        }
		synchronized(queryCacheAndQueueBySource) {
	        getQueryCacheAndQueueBySource(req.getDataEntitlementServiceSource()).queryOutQueue.push(new MkvEntitlementRequest(req), llner);
		}
	}

    /**
     * Same as the three-argument form with no custom parameters.
     */
    public void eval(MkvEntitlements.Query query, MkvEntitlementsQueryExecuteListener lner)  {
		eval(query, null, lner) ;
	}

    /**
	 * Evaluates a query. When the server has replied, notifies the listener.
	 * 
	 * @param query to evaluate.
	 * @param lner listener.
	 */
    public void eval(MkvEntitlements.Query query, MkvSupply customParameters, MkvEntitlementsQueryExecuteListener lner) {
    	if ((query == null) || (lner == null)) {
			throw new NullPointerException();
		}

    	String key = query.getEntSource() ;
		if (mkv.checkLog(100)) {
			mkv.log.add(100, "PSH::Entitlement Execute Query for " + query.getUser() + " on source "+key) ;
		}
    	
		synchronized(queryCacheAndQueueBySource) {
	        // Queued under the query's source. The custom parameters are appended after the user
	        // and query when sendQuery builds the call.
	        getQueryCacheAndQueueBySource(query.getEntSource()).queryOutQueue.push(new MkvEntitlementRequest(query,customParameters), lner);
		}
	}

    /**
     * <p>
     * Publish the default Function to populate the Queries List into the Entitlement Repository
     * </p>
     * @return the published function.
     * @throws MkvException
     */
    public MkvFunction publishQueryUserEntitlementsFunServer(MkvFunctionListener lner) throws MkvException {
    	// Creates an autopublished function that takes a user name and a query string and returns
    	// a string. The given listener answers its calls.
    	return new MkvFunction("queryUserEntitlements",
    			MkvFieldType.STR, true,//type return value, autopublish 
    			new String[]{"UserName","Query"},//the names of parameters of Function
    			new MkvFieldType[]{MkvFieldType.STR,MkvFieldType.STR},lner);//the types of parameters of Function

    }

    /**
	 * To ask a previous used request. By this method, you can know when you can ask again. It is important
	 * to note that this method is not a substitution for onRequestEvaluated() because it returns a valid 
	 * permission only if the MkvEntitlementManager knows it.
	 * 
	 * @param req the request
	 * @return the permission, <code>null</code> otherwise.
	 */
	public MkvEntitlementPermission cacheQuery(MkvEntitlementRequest req) {
		// Reads without creating an entry. It returns null when the source was never used, when
		// the key was never stored, or after a reset or day change cleared it.
		if (req == null) {
			throw new NullPointerException();
		}
		
		MkvEntitlementPermission perm ;
		
		synchronized(queryCacheAndQueueBySource) {
			String key = req.getDataEntitlementServiceSource() ;
	    	QueryCacheAndQueue qna = (QueryCacheAndQueue) queryCacheAndQueueBySource.get(key) ;

			if (qna != null) {
				perm = (MkvEntitlementPermission) qna.queryCache.get(req.key());
			} else {
				perm = null ;
			}
		}
		
		return perm ;
	}

	/**
	 * The key a generic request with the same parts builds (see MkvEntitlementRequest.key()), so
	 * requests to the default source "" are answered from what the library stored.
	 */
	private static String resultKey(String namespace, String userName, String resource, String feature) {
		// Example: namespace "ns", user "u", resource "r", feature "f" give "urnsunknownunknownf".
		return userName + resource + namespace + "unknown" + "unknown" + feature ;
	}

	/**
	 * Library results always go to the default source "". Results not listed give NOTAVAIL.
	 */
	void storeResult(String namespace, String userName, String resource, String feature, MkvEntitlementEngine.MkvSingleEntitlementResult result) {
		// ALLOW and DENY map directly, BADARGUMENTS gives PERMERROR, and EXTERNAL gives
		// EXT_SOURCE_NOTAVAIL. These entries are cleared like any other cache entry for "",
		// including by a reset of any source.
		MkvEntitlementPermission perm ;

		switch (result.getPermission()) {
		case ALLOW:
			perm = MkvEntitlementPermission.ALLOW ;
			break ;
		case DENY:
			perm = MkvEntitlementPermission.DENY ;
			break ;
		case BADARGUMENTS:
			perm = MkvEntitlementPermission.PERMERROR ;
			break ;
		case EXTERNAL:
			perm = MkvEntitlementPermission.EXT_SOURCE_NOTAVAIL ;
			break ;
		default:
			perm = MkvEntitlementPermission.NOTAVAIL ;
		}
		synchronized(queryCacheAndQueueBySource) {
			getQueryCacheAndQueueBySource("").queryCache.put(resultKey(namespace, userName, resource, feature), perm) ;
		}
	}

	/**
	 * Returns null when nothing has been stored for these parts, or after the cache of "" was
	 * cleared.
	 */
	MkvEntitlementPermission lookupResult(String namespace, String userName, String resource, String feature) {
		synchronized(queryCacheAndQueueBySource) {
			QueryCacheAndQueue qna = (QueryCacheAndQueue) queryCacheAndQueueBySource.get("") ;

			return (qna != null)? (MkvEntitlementPermission) qna.queryCache.get(resultKey(namespace, userName, resource, feature)) : null ;
		}
	}
}
