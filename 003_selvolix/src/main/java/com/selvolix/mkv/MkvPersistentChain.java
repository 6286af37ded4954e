package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.HashSet;

/**
 *  A persistent chain is a chain that is maintained subscribed
 *  even after the original chain has been undefined. This can 
 *  be useful to keep subscribed to a set of records without risking
 *  to miss updates if the chain is undefined and defined again immediately
 *  
 *  It can be used as a simple substitute for a {@link MkvRecordset}, 
 *  with the added possibility to follow a chain and a persistence
 *  mechanism
 *  @see MkvRecordset
 *  @see MkvPersistentRecordSet
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPersistentChain  {
	private final Mkv m;
	private final MkvLog log;
	private final String chainName;
	private final MkvChainListener chainListener;
	private MkvChain chain;
	private final MkvPersistentRecordSet recordSet;
	private final ChainSupplyListener supplyListener = new ChainSupplyListener();
	private final MkvPublishManager publishManager;
	private final MkvPublishListener publishHandler = new PublishEventListener();

	private boolean closed = false;
	private boolean waitingToSubscribe = false;
	private HashSet<String> fieldNames=new HashSet<String>();
	
	/**
	 *  Creates a MkvPersistentChain. After this method is called, the chain
	 *  will try to get the definition of the chain, and if available, subscribe
	 *  to the chain and subscribe all the records in the chain.
	 *  Every time a record is added to the chain, this will be automatically
	 *  subscribed, and every time one is removed, this will be unsubscribed.
	 *  After this call, the MkvPersistentChain object will stay subscribed to all
	 *  the records that are subscribed until it is closed through a call to 
	 *  {@link #close()}
	 *  @param name the name of the chain
	 *  @param clner a MkvChainListener for chain notifications
	 *  @param lner a MkvRecordlistener for record notification
	 *  @see MkvPersistentRecordSet
	 *  @see #close()
	 */
	MkvPersistentChain(Mkv m,String name,MkvChainListener clner,MkvRecordListener lner)  {
		// name, clner and lner are rejected up front. A null m fails on the next line when its log
		// manager is read.
		if(name==null || clner==null || lner==null) throw new NullPointerException();
		this.m=m;
		this.log=m.getLogManager().getLogFile("PSH");
		this.recordSet=new MkvPersistentRecordSet(m,lner);
		this.chainListener=clner;
		this.chainName=name;
		this.publishManager=m.getPublishManager();
		// The publish listener is registered before the chain is looked up, so a chain published
		// after a null lookup still reaches onPublish.
		publishManager.addPublishListener(publishHandler);				
		chain = publishManager.getMkvChain(name);
		if (chain != null) subscribeChain();
	}
	
	/**
	 *  Creates a MkvPersistentChain. After this method is called, the chain
	 *  will try to get the definition of the chain, and if available, subscribe
	 *  to the chain and subscribe all the records in the chain.
	 *  Every time a record is added to the chain, this will be automatically
	 *  subscribed, and every time one is removed, this will be unsubscribed.
	 *  After this call, the MkvPersistentChain object will stay subscribed to all
	 *  the records that are subscribed until it is closed through a call to 
	 *  {@link #close()}
	 *  @param name the name of the chain
	 *  @param clner a MkvChainListener for chain notifications
	 *  @param lner a MkvRecordlistener for record notification
	 *  @param lflner the MkvLifeCycleListener to receive the record's life-cycle
	 *         events (subscribe, dwl, recovery, ...) on the MkvRecord objects.
	 *  @see MkvPersistentRecordSet
	 *  @see #close()
	 */
	MkvPersistentChain(Mkv m, String name, MkvChainListener clner, MkvRecordListener lner, MkvLifeCycleListener lflner)  {
		if(name==null || clner==null || lner==null) throw new NullPointerException();
		this.m=m;
		this.log=m.getLogManager().getLogFile("PSH");
		this.recordSet=new MkvPersistentRecordSet(m,lner,lflner);
		this.chainListener=clner;
		this.chainName=name;
		this.publishManager=m.getPublishManager();
		this.publishManager.addPublishListener(publishHandler);				
		this.chain = publishManager.getMkvChain(name);
		if (this.chain != null) subscribeChain();
	}

	/**
	 *  Creates a MkvPersistentChain. After this method is called, the chain
	 *  will try to get the definition of the chain, and if available, subscribe
	 *  to the chain and subscribe all the records in the chain.
	 *  Every time a record is added to the chain, this will be automatically
	 *  subscribed, and every time one is removed, this will be unsubscribed.
	 *  Only field contained in the <code>fields</code> array will be subscribed.
	 *  After this call, the MkvPersistentChain object will stay subscribed to all
	 *  the records that are subscribed until it is closed through a call to 
	 *  {@link #close()}.
	 *  @param name the name of the chain
	 *  @param clner a MkvChainListener for chain notifications
	 *  @param lner a MkvRecordlistener for record notification
	 *  @param fields an array of field names to be used for subscription to records
	 *  @see MkvPersistentRecordSet
	 *  @see #close()
	 */
	MkvPersistentChain(Mkv m, String name, MkvChainListener clner, MkvRecordListener lner, String[] fields)  {
		if(name==null || clner==null || lner==null) throw new NullPointerException();
		this.m=m;
		this.log=m.getLogManager().getLogFile("PSH");
		this.recordSet=new MkvPersistentRecordSet(m,lner,fields);
		this.chainListener=clner;
		this.chainName=name;
		this.publishManager=m.getPublishManager();
		this.publishManager.addPublishListener(publishHandler);				
		this.chain = publishManager.getMkvChain(name);
		// A null fields array throws here. An empty one leaves fieldNames empty, so buildFieldMask
		// falls back to all fields. The names are collected before subscribeChain because the mask
		// is built from them.
		for(String f:fields)fieldNames.add(f);
		if (this.chain != null) subscribeChain();
	}
	
	/**
	 *  Creates a MkvPersistentChain. After this method is called, the chain
	 *  will try to get the definition of the chain, and if available, subscribe
	 *  to the chain and subscribe all the records in the chain.
	 *  Every time a record is added to the chain, this will be automatically
	 *  subscribed, and every time one is removed, this will be unsubscribed.
	 *  Only field contained in the <code>fields</code> array will be subscribed, 
	 *  After this call, the MkvPersistentChain object will stay subscribed to all
	 *  the records that are subscribed until it is closed through a call to 
	 *  {@link #close()}
	 *  @param name the name of the chain
	 *  @param clner a MkvChainListener for chain notifications
	 *  @param lner a MkvRecordlistener for record notification
	 *  @param fields an array of field names to be used for subscription to records
	 *  @param lflner the MkvLifeCycleListener to receive the record's life-cycle
	 *         events (subscribe, dwl, recovery, ...) on the MkvRecord objects.
	 *  @see MkvPersistentRecordSet
	 *  @see #close()
	 */
	MkvPersistentChain(Mkv m, String name, MkvChainListener clner, MkvRecordListener lner, String[] fields, MkvLifeCycleListener lflner)  {
		if(name==null || clner==null || lner==null) throw new NullPointerException();
		this.m=m;
		this.log=m.getLogManager().getLogFile("PSH");
		this.recordSet=new MkvPersistentRecordSet(m,lner,fields,lflner);
		this.chainListener=clner;
		this.chainName=name;
		this.publishManager=m.getPublishManager();
		this.publishManager.addPublishListener(publishHandler);				
		this.chain = publishManager.getMkvChain(name);
		for(String f:fields)fieldNames.add(f);
		if (this.chain != null) subscribeChain();
	}
	
	/**
	 * Closes the MkvPersistentChain, first unsubscribing all records, then
	 * unsubscribing the chain.
	 */
	public void close() {
		// Removing the publish listener first stops new publish events from re-subscribing.
		// Callbacks already running see closed and undo their work through closeIfRequested.
		publishManager.removePublishListener(publishHandler);
		synchronized(this) {
			closed = true;
		}
		// Records are released before the chain, as the class contract states.
		recordSet.close();
		resetChain (true);
	}	
	
	/**
	 * Subscribes the given fields on the records of the persistent chain
	 * @param fields an array with field names that will be subscribed on the records
	 */
	public void subscribe(String[] fields){
		if(fields==null||fields.length==0)throw new NullPointerException();
		recordSet.subscribe(fields);
	}
	
	/**
	 * Drops the chain reference so no later callback acts on it, and cancels any subscription
	 * still waiting for the idle event.
	 */
	private void resetChain(boolean clearRecSet) {
		unsubscribeChain(clearRecSet);
		waitingToSubscribe = false;
		chain = null;		
	}
	
	/**
	 * Called at the end of every callback, so a subscription a callback made after close is undone
	 * straight away.
	 */
	private void closeIfRequested() {
		synchronized(this) {
			if (!closed) return;
		}
		resetChain (true);
	}
	
	private void subscribeChain() {
		// Restarts the position counter so the first bulk supply adds entries from position 0.
		supplyListener.lastSize = 0;
		int[] mask = null;
		try {
			if(chain!=null){
				mask = buildFieldMask();
				// The pooled mask is released in the finally block on success and failure alike.
				// On failure the method returns without attaching the supply listener.
				chain.subscribeWithPrefetch(chainListener,mask);
			}
		} catch (MkvException e1) {
			log.add(100, "PSH::Supply LOC " + ("[CHAIN] " + ("SubscribeWithPrefetch failed on " + chainName + ": " + e1)));
			return;
		}
		finally{
			if (mask!=null) {
				IntArrayPool.release(mask);
			}
		}
		try {
			// If the supply listener cannot be attached, the prefetch subscription is removed too,
			// so the chain is not left half subscribed. A failure there is ignored.
			if(chain!=null)chain.subscribe(supplyListener);
		} catch (MkvException e1) {
			try {
				if(chain!=null)chain.unsubscribe(chainListener);
			} catch (MkvException e2) {
			}
		}
	}
	
	private int[] buildFieldMask() {
		MkvType type = publishManager.getMkvType(chain.getType());
		// An empty name set means every field of the chain's type is subscribed.
		if(fieldNames.size() > 0 )	return type.getFieldMaskFromCollection(fieldNames);
		else return type.getAllFieldsMask();
	}
	
	/**
	 * Each unsubscribe swallows its own exception so that a failure does not stop the other one or
	 * the record-set clear.
	 */
	private void unsubscribeChain(boolean clearRecset) {
		try {
			if(chain!=null)chain.unsubscribe(supplyListener);
		} catch (Exception e) {}

		try {
			if(chain!=null)chain.unsubscribe(chainListener);
		}catch (Exception e) {}
		if (clearRecset) recordSet.clear();		
	}
	
	/**
	 * Adds the entries from startpos to size - 1. With startpos 3 and size 5, positions 3 and 4
	 * are added. Each entry is cast to String as a record name.
	 */
	private void addRecordsFrom(int startpos) {
		if(chain == null) return;
		int size = chain.size();
		if(m.isLogLevelOrTraced(90,chain)) log.add(100, "PSH::Supply LOC " + ("[CHAIN] " + ("SubscribeAllRecord" + chain.getName()+" StartPos "+startpos+" Size "+size)));
		for (int i = startpos;  i < size; i++) {
			String record=(String)chain.get(i);
			recordSet.add(record);			
		}
	}
	
	/**
	 * Mirrors chain actions onto the record set. lastSize is the number of entries already added
	 * by bulk supplies.
	 */
	protected class ChainSupplyListener implements MkvChainListener {
		int lastSize =0;
		@Override
		public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action) {
			if(m.isLogLevelOrTraced(90,chain))log.add(100, "PSH::Supply LOC " + ("[CHAIN] " + (chain.getName() + " Event "+action)));
			switch (action.intValue()) {
			case 0:
				// The same record can occupy several positions. It is removed only when no entry
				// for it remains in the chain.
				if (!chain.contains(record)) recordSet.remove(record);
				break;
				
				
			case 1:
			case 2:
				recordSet.add(record);
				break;
				
			case 3:
				recordSet.clear();
				lastSize = 0;
				break;
				
			case 4:
				addRecordsFrom (lastSize);
				// Stores the new size, so the next bulk supply adds only entries appended after
				// this one.
				lastSize = chain.size();
				break;
				
			case 5:
				// Keeps only the records still in the chain. lastSize returns to 0, so a later
				// bulk supply walks the whole chain again.
				recordSet.retainAll(chain);
				lastSize = 0;
				break;
				
			default:
				break;
			}
			closeIfRequested();
		}	
	}
	
	protected class PublishEventListener implements MkvPublishListener {
		@Override
		public void onPublish(MkvObject obj, boolean pub, boolean dwl){
			// Only publish events for the chain named at construction are handled.
			if (obj.getMkvObjectType() != MkvObjectType.CHAIN)return;
			if (!obj.getName().equals(chainName)) return;
			
			if (!pub) {
				resetChain(true/*clearRecset*/);
			} else {
				chain = (MkvChain) obj;
				// During a download the subscription waits until the publishing component reports
				// idle. Otherwise it is made at once.
				if (dwl) {
					waitingToSubscribe = true;
				} else {		
					subscribeChain();
				}
			}
			closeIfRequested();
		}
		
		@Override
		public void onPublishIdle(String component, boolean start) {
			// Acts only when an idle period starts and a subscription is pending.
			if(!start || !waitingToSubscribe)return;
			// The pending subscription is released only by the idle event of the component the
			// chain came from.
			if (chain != null && chain.getFrom().equals(component)) {
				waitingToSubscribe = false;
				subscribeChain();
			}	
			closeIfRequested();
		}

		@Override
		public void onSubscribe(MkvObject obj) {
		}		
	}
}
