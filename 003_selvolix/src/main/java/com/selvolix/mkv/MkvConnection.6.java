package com.selvolix.mkv;

import com.selvolix.decoder.MessageDecoder;
import com.selvolix.decoder.MessageListener;
import com.selvolix.decoder.RecordBuffer;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.onbehalfof.CallerInfoFactory;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.registry.ConnectionStats;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.MkvSupplyTimeStamp;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class MkvConnection {
	
	private final Mkv mkv;
	private final MkvSubscribeManager subscribeManager;
	private final MkvPublishManager publishManager;
	private final MkvPlatform platform;
	private final MkvLog log;
	private final MkvConnectionQoS connectionQoS;
	private final MessageDecoder codec;
	protected MessageEncoder connection; 
	private String remoteComponent;
	boolean active;
	private boolean hasLookupIds = false;
	private boolean notifyUnavailable = false;
	MkvConnectionDir direction;
	boolean dataReady = true;

	public class ObjectBuilder implements MessageListener {

		private final AsciiBuffer componentBuf = new AsciiBuffer(64);
		private final AsciiBuffer destBuf = new AsciiBuffer(64);
		private final MkvDataOutput addMask = new MkvDataOutput(mkv);
		private final MkvDataOutput deleteMask = new MkvDataOutput(mkv);
		private final MkvDataOutput lengthArgs = new MkvDataOutput(mkv);
		private final MkvDataOutput pendingBuf = new MkvDataOutput(mkv);

		/**
		 * Only queue records are restricted; every other record is always allowed. The first
		 * subscriber with a non-empty component name claims an unclaimed queue. After that, only
		 * that component, a matching actual subscriber, or a router connection may subscribe.
		 */
		private boolean isSubscriptionAllowed(MkvRecord rec, AsciiBuffer actualSubscriber) {
			if (rec.isQueueRecord()) {
				String expSub = rec.getAllowedSubscriber();
				if (expSub == null || expSub.isEmpty()) {
					if (remoteComponent != null && !remoteComponent.isEmpty()) {
						rec.setAllowedSubscriber(remoteComponent);
					}
				} else {
					// A missing actual subscriber becomes an empty string. The claimed name is
					// never empty in this branch, so a missing one can never match.
					final String actSub = (actualSubscriber != null) ? actualSubscriber.toString() : "";
					if (!expSub.equals(remoteComponent) && !expSub.equals(actSub) && !isRouter()) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Returns false when the object is not a record or the subscription is refused, and the
		 * caller then dispatches no events. Removal always returns true, even if nothing was
		 * removed.
		 */
		private boolean handleRecordSubscribe(AsciiBuffer objname, int[] mask,
				byte type, byte start, byte snapshot, int checksum, int tstamp,
				byte tunnelledtype, int obj_id, AsciiBuffer path, TimestampHolder now, boolean toadd, MkvObject obj, boolean isViaRecordset,
				String recordName, AsciiBuffer actualSubscriber) {
			
			MkvRecord rec;
			try {
				rec = (MkvRecord) obj;
			} catch (ClassCastException cce) {
				
				logObjectPrefix(100, obj, "PSH::Subscribe IN ERR ["+((toadd)?"ADD":"DEL")+"]" +
			 			" <-- "+remoteComponent+" [class cast exception] "+MkvObjectType.get(type)+ " [lookup_id=" + obj_id +"] ");
					
				return false;
			}

			if (toadd) {
				
				// See if subscription is allowed
				if (!isSubscriptionAllowed(rec, actualSubscriber)) {
					if(mkv.isLogEnabled(100)) mkv.log.add(100, 
							"PSH:ERROR Subscription of MQ ["+rec.name+"] <-- "+remoteComponent + 
							(actualSubscriber != null ? " (actual: "+actualSubscriber+")" : "") +
							" refused. Allowed subscriber [" + rec.getAllowedSubscriber() + "]");
					// A refused subscriber is told why with error code 22. A write failure marks
					// this connection broken, and any other supply error is ignored.
					try {
						supplyRecordError(rec, true, now, 
								(byte)22, 
								"The MessageQueue is private and only the legitimate consumer can subscribe to it");
					} catch (IOException e) {
						onConnectionBroken(e);
					} catch (MkvException e) {
					}
					return false;
				}
				
				boolean isNew = subscribeManager.addRecordSubscription(
						MkvConnection.this, rec, mask);
				
				// Counts only a subscription that is actually new, so a repeated add does not
				// inflate the statistics. The decrement on removal follows the same rule.
				if (isNew) dispatcher.incSubRecIn();
				
				try {
					supplyRecord(rec, mask, true, now, false);
				} catch (IOException e) {
					onConnectionBroken(e);
				} catch (MkvException e) {}
				
				// Only records from another component are forwarded upstream, and only when this
				// process routes.
				if (!rec.isLocal() && mkv.isRouting()) {
					try {
						rec.routeSubscription(null, buffer, mask);
					} catch (MkvException e) {}
				}
				
			} else {
				
				boolean isRemoved = subscribeManager.removeRecordSubscription(
						MkvConnection.this, rec, mask);
				
				if (!rec.isLocal() && mkv.isRouting()) {
					try {
						rec.routeUnsubscription(buffer, mask);
					} catch (MkvConnectionException e) {}
				}
				
				if (isRemoved) dispatcher.decSubRecIn();
				
			}

			return true;
		}

		/**
		 * Returns null only when the object is not a chain; the caller uses null to skip event
		 * dispatch.
		 */
		private MkvChain handleChainSubscribe(AsciiBuffer objname, int[] mask,
				byte type, byte start, byte snapshot, int checksum, int tstamp,
				byte tunnelledtype, int obj_id, AsciiBuffer path, boolean toadd, MkvObject obj, boolean isViaRecordset,
				String recordName, int[] requestedMask, int[] prefetchMask) {
	
			MkvChain chain;
			try {
				chain = (MkvChain) obj;
			} catch (ClassCastException cce) {
				
				logObjectPrefix(100, obj, "PSH::Subscribe IN ERR ["+((toadd)?"ADD":"DEL")+"]" +
			 			" <-- "+remoteComponent+" [class cast exception] "+MkvObjectType.get(type)+ " [lookup_id=" + obj_id +"] ");
					
				return null;
			}
			
			if (toadd) {
				subscribeManager.addChainSubscription(MkvConnection.this, chain);
			} else {
				subscribeManager.removeChainSubscription(MkvConnection.this, chain);
			}
			
			boolean prefetchRequested = requestedMask != null && !BitMaskUtil.isEmpty(requestedMask);
			// A chain can be supplied at once only on add, and only if it is local or already
			// holds entries.
			boolean chainAvailable = toadd && (chain.isLocal() || chain.size() > 0);
			boolean prefetchChainDataAvailable = 
					toadd && 
					mkv.isRouting() && 
					chain.hasPrefetchData(prefetchMask);
			
			// When routing, the chain is supplied only if the prefetch data for prefetchMask is
			// already here. Otherwise a requested prefetch is parked as a pending snapshot on the
			// chain.
			if (chainAvailable && (!mkv.isRouting() || prefetchChainDataAvailable)) {
				try {
					getPathTracker(path);
					supplyChain(chain, true, prefetchRequested ? componentBuf : null, prefetchMask, (MkvRecordListener) null);
					
					// sends prefetch completed event after chain supply
					if (prefetchRequested) {
						// Checked at level 30 but written at level 100.
						if (mkv.isLogLevelOrTraced(30, chain)) {
							log.add(
									100, 
									"PSH::Supply    OUT       --> " + remoteComponent + " " + 
											chain.getName() + " " + 
											"[local_id="+chain.getLocalId()+"] " +
											"[remote_id="+chain.getRemoteId()+"] " +
											" [PREFETCH COMPLETED]" +
											"  [path=" + path + "]");
						}
						connection.sendObjectPrefetch(chain.getLocalId(), componentBuf, requestedMask);
					}
				} catch (IOException e) {
					onConnectionBroken(e);
				}
			} else if (prefetchRequested) {
				chain.addPendingSnapshot(MkvConnection.this);
			}

			if (!chain.isLocal() && mkv.isRouting()) {
				try {
					if (toadd) {
						// deleteMask is reused as scratch space to append this component to the
						// path. For example, path "A/B" and component "C" give "A/B/C". This
						// overwrites componentBuf, so it must follow the supply above.
						deleteMask.reset();
						deleteMask.writeRaw(path);
						deleteMask.writeByte('/');
						deleteMask
								.writeBytes(mkv.getProperties().getComponentName());
						componentBuf.assign(deleteMask.getBuffer(), 0, deleteMask.size());
						// The last argument is true when prefetch data was not found locally.
						chain.forwardSubscribe(chainSubscriptions, componentBuf, prefetchMask, !prefetchChainDataAvailable);
					} else {
						chain.unsubscribeInternal(chainSubscriptions);
					}
				} catch (MkvException e1) {}
			}
			return chain;
		}

		@Override
		public void onSubscribe(AsciiBuffer objname, int[] mask, byte type,
				byte start, byte snapshot, int checksum, int tstamp, byte tunnelledtype, 
				int obj_id, AsciiBuffer path, int[] requestedMask, int[] prefetchMask, AsciiBuffer actualSubscriber) {

			// Any non-zero lookup id marks the connection as using lookup ids; the flag is never
			// cleared here.
			if (obj_id != 0) {
				hasLookupIds = true;
			}
			
			// A non-zero start means subscribe and zero means unsubscribe.
			boolean toadd = start != 0;
			
			MkvObject obj = publishManager.findMkvObjectByLocId(objname, obj_id);
			
			// For a recordset tunnel, the target object is the recordset named after the record,
			// not the record itself.
			boolean isViaRecordset = isRecordsetTunnel(type, tunnelledtype);
			String recordName = null;
			if (isViaRecordset) {
				recordName = objname.toString();
				obj = publishManager.findMkvObject(
						MkvRecordset.getRecorsetName(recordName), 
						false, 
						false);
				notifyUnavailable = true;
			}
			// Falls back to lookup by name. If that also fails, the request is logged and dropped
			// with no events.
			if (obj == null) {
				obj = publishManager.getRecordByName(objname);
				if (obj == null) {
					logObject(100, null, objname, obj_id,
							"PSH::Subscribe IN ERR [" + ((toadd) ? "ADD" : "DEL") + "]"
									+ " <-- " + remoteComponent + " "
									+ MkvObjectType.get(type) + " ");
					return;
				}
			}
			
			if(log != null && mkv.isLevelEnabled (90)) {
				log.add(
						90, 
						"PSH::Subscribe IN  [" + ((toadd) ? "ADD" : "DEL") + "]" 
								+ ((isViaRecordset) ? "[RECORDSET]" : "")
						+ " <-- " + remoteComponent + " "
						+ ((isViaRecordset)?recordName:obj.getName()) + " " + 
						"[local_id="+obj.getLocalId()+"] " +
						"[remote_id="+obj.getRemoteId()+"]" +
						((requestedMask != null) ? "  [requestedMask=" + BitMaskUtil.toBinaryString(requestedMask) + "] "  : "") + "]" +
						((prefetchMask != null) ? "  [prefetchMask=" + BitMaskUtil.toBinaryString(prefetchMask) + "] "  : "") +
						((path != null) ? " [path=" + path + "]" : "") + 
						((actualSubscriber != null) ? " [subscriber=" + actualSubscriber + "]" : "") +
						" " +
						"[CHKSUM=" +checksum+ "] " +
						"[TSTAMP=" +tstamp+ "] " + 
						"[mask=" + BitMaskUtil.toBinaryString(mask) + "]");
			}
			
			// Type 1 is a record and type 0 is a chain. Any other type is ignored.
			if (type == 1) {
				// record subscription: dispatch the events only if the subscription was handled
				boolean notify = true;
				// One timestamp per thread is reset here, so all supplies for this request share a
				// single lazily taken time.
				TimestampHolder now = TimestampHolder.acquire();
				if (tunnelledtype == 10) {
					handlePatternSubscription(objname, mask, type, start,
							snapshot, checksum, tstamp, tunnelledtype, obj_id,
							path, now, toadd, obj, isViaRecordset,
							recordName);
				} else if (tunnelledtype == 11) {
					obj = handleRecordsetSubscription(objname, mask, type, start,
							snapshot, checksum, tstamp, tunnelledtype, obj_id,
							path, now, toadd, obj, isViaRecordset,
							recordName);
					// Recordset subscriptions raise events only on removal, and only when the
					// handler returned an object.
					notify = obj != null && !toadd;
				} else {
					notify = handleRecordSubscribe(objname, mask, type, start,
							snapshot, checksum, tstamp, tunnelledtype, obj_id,
							path, now,
							toadd, obj, isViaRecordset, recordName, actualSubscriber);
				}
				if (notify) {
					mkv.getEventDispatcher().dispatchObjectEvent(obj, toadd);
					mkv.getEventDispatcher().dispatchSubscriptionEvent(
							MkvConnection.this, obj, mask, toadd);
				}

			} else if (type == 0) {
				MkvChain chain = handleChainSubscribe(objname, mask, type, start,
						snapshot, checksum, tstamp, tunnelledtype, obj_id,
						path, toadd, obj, isViaRecordset, recordName, requestedMask, prefetchMask);
				if (chain != null) {
					mkv.getEventDispatcher().dispatchObjectEvent(chain, toadd);
					mkv.getEventDispatcher().dispatchSubscriptionEvent(MkvConnection.this,
							chain, null, toadd);
				}
			}
		}

		private final RecordBuffer decoder = new RecordBuffer();

		@Override
		public void onTransactionRequest(AsciiBuffer obj, byte objtype, int id,
				AsciiBuffer path, AsciiBuffer remote, BinaryReader supply, byte tunneled_type, int obj_id,
				AsciiBuffer callerName, AsciiBuffer registrationToken,
				AsciiBuffer inetAddress) {
			
			if (obj_id != 0) {
				hasLookupIds = true;
			}
			
			try {
	
				MkvObject mkvobj = publishManager.findMkvObjectByLocId(obj, obj_id);

				// Name lookup is used only when there is no lookup id and the id lookup found
				// nothing.
				boolean isViaRecordset = obj_id == 0 && mkvobj == null;
				if (isViaRecordset) {
					mkvobj = publishManager.getRecordByName(obj.toString());
				}
				
				if (mkvobj == null || obj == null || supply == null) {
					logObject(100, mkvobj, obj, obj_id,
							"PSH::Trans IN ERR <-- " + remoteComponent + " "
							+ ((obj == null) ? "[obj==null] " : "")
							+ ((supply == null) ? "[supply==null] " : "")
							);
					return;
				}
				
				MkvCallerInfoImpl callerInfo = null;
				// Caller info is built only when at least one of its three parts is non-empty. All
				// three must be non-null here.
				if (callerName.length() != 0 || registrationToken.length() != 0 || inetAddress.length() != 0) {
					callerInfo = CallerInfoFactory.createCallerInfo(callerName.toString(), registrationToken.toString(), inetAddress.toString());
				}
		
				if(log != null && mkv.isLevelEnabled (50)) {
					String extendedInfo = (callerInfo != null) ? callerInfo.toString() : "";
					log.add(
							50,
							"PSH::Trans      IN  [REQ] <-- "
									+ "[" + id + "] " + remoteComponent + " "
									+ mkvobj.getName()+ " " +
									"[obj_local_id="+mkvobj.getLocalId()+"] " +
									"[obj_remote_id="+mkvobj.getRemoteId()+"]" +
									" [callerInfo=" + extendedInfo + "]");
				}
	
				// Requests for objects supplied by another component are forwarded to that
				// component's connection. If that connection is gone, the request is silently
				// dropped.
				if (!mkvobj.isLocal() && mkv.isRouting()) {
					// Forward the request to the connection the object comes from
					MkvConnection cout = platform.getClientManager().findConnection(mkvobj.getFrom());
					if (cout == null) return;
					
					deleteMask.reset();
					deleteMask.writeRaw(path);
					deleteMask.writeByte('/');
					deleteMask
							.writeBytes(mkv.getProperties().getComponentName());
					componentBuf.assign(deleteMask.getBuffer(), 0, deleteMask.size());
					
					// Copies the rest of the supply so it can be re-sent unchanged.
					pendingBuf.reset();
					pendingBuf.writeFrom(supply);
					
					
					if(log != null && mkv.isLevelEnabled (50)) {
						String extendedInfo = (callerInfo != null) ? callerInfo.toString() : "";
						log.add(
								50,
								"PSH::Trans     OUT   [REQ] --> "
										+ "[" + id + "] " + cout.getRemoteComponent() + " "
										+ mkvobj.getName() + " " +
										"[obj_local_id="+mkvobj.getLocalId()+"] " +
										"[obj_remote_id="+mkvobj.getRemoteId()+"]" +
										" [callerInfo=" + extendedInfo + "]");
					}
					
					try {
						cout.connection.sendTransactionRequest(mkvobj.getName(),
								objtype, componentBuf, remote, id, pendingBuf, tunneled_type, mkvobj.getRemoteId(), callerInfo);
						// Registers the target connection so its output gets flushed.
						platform.recordFlushCandidate(cout);
					} catch (IOException e) {
						cout.onConnectionBroken(e);
					} catch (MkvInvalidSupplyException e) {
						if(log != null && mkv.isLevelEnabled (100)) {
							log.add(
									100, 
									"PSH::PSH::ERROR transaction request on {"+obj+"} exceeds max size " +
									"for connection to component {"+cout.getRemoteComponent()+"}");
						}
					} catch (MkvException e) {}
					
				} else {
	
	
					// Only a field block starting with marker 14 is handled; anything else is
					// dropped.
					byte st = supply.readByte();
					if (st != 14) {
						return;
					}
	
					// Prepares nine field slots. Slot 1 holds the message and slot 2 holds the
					// field mask.
					decoder.reset(9);
					MessageDecoder.decodeFields(supply, st, decoder);
	
					BinaryReader message = decoder.readers[1];
					final int mask[] = decoder.intArrays[2];
	
					if (objtype == 1) {
						MkvRecord rec = null;
						try {
							rec = (MkvRecord) mkvobj;
						} catch (ClassCastException cce) {
							logObjectPrefix(100, mkvobj,
									"PSH::Trans IN ERR <-- " + remoteComponent
											+" [class cast exception] "+"[lookup_id=" + obj_id +"] ");
							return;
						}
						
						
			        	MkvType type = rec.getMkvType();
			        	if(type != null) {
			        		int num = 0;
			        		for(int i = 0; i < type.size(); i++) {
								if (BitMaskUtil.isSet(mask, i)) {
									++num;
								}
							}
				           	SupplyCache sup = type.createCursor();
				           	sup.writeDelta (mask, null, message);
	
				           	TransactionRequest trreq = 
								mkv.getFetchManager().createTransactionRequest(rec,	path.toString(),
											id, remote.toString(), sup, callerInfo);
				           	
							if(log != null && mkv.isLevelEnabled (-1)) {
								final String supdet = MkvRecordImpl.describe(rec.getMkvType(), sup, false, false, mask, mask);
								log.add(-1,
										"PSH::Trans      IN  [REQ] <-- "
												+ "[" + id + "] " + remoteComponent + " ["
												+ mkvobj.getName() + "] "+
												supdet);
							}
				           	
							// With no transaction request created, neither global listeners nor
							// the dispatcher are called.
							if (trreq != null) {
								for(GlobalEventListener g : mkv.getGlobalEventListners()) {
									g.onCall(trreq, remoteComponent);
								}
	
								mkv.getEventDispatcher().dispatchTransactionRequest(
										trreq);
							}
			        	}
					}
				}
			} catch (Exception e) {
				if(log != null && mkv.isLevelEnabled (100)) {
					log.add(
							100, 
							"PSH::ERROR Failed to react to transaction", e);
				}
				e.printStackTrace();
			}
		}

		@Override
		public void onTransactionResponse(int trid, AsciiBuffer path,
				AsciiBuffer remote, byte err, AsciiBuffer errstr) {

			if(log != null && mkv.isLevelEnabled (50)) {
				log.add(
						50,
						"PSH::Trans      IN  [RES] <-- " + "[" + trid + "] ["
								+ path + "]" + " result [" + err + "," + errstr
								+ "]");
			}

			// A non-empty path means the request came through this router, so the response travels
			// back along that path. Otherwise the request is looked up locally by id.
			if (path.length() > 0 && mkv.isRouting()) {
				// forward to originator
				getPathTracker(path);
				MkvConnection cout = platform.getClientManager().findConnection(destBuf);
				if (cout == null) return;
				
				if(log != null && mkv.isLevelEnabled (50)) {
					log.add(
							50,
							"PSH::Trans     OUT [RES] --> " + "[" + trid + "] "
									+ "result  [" + err + "," + errstr + "]");
				}

				try {
					cout.connection.sendTransactionResponse(trid, componentBuf, remote, err, errstr);
					platform.recordFlushCandidate(cout);
				} catch (MkvInvalidSupplyException e) {
					if(log != null && mkv.isLevelEnabled (100)) {
						log.add(
								100, 
								"PSH::PSH::ERROR transaction response [" + trid + "] exceeds max size " +
								"for connection to component {"+cout.getRemoteComponent()+"}");
					}
				} catch (IOException e) {
					cout.onConnectionBroken(e);
				}
	
			} else {
				TransactionRequest trreq = mkv.getFetchManager().findTransactionRequest(trid);
				if (trreq == null) {
					if(log != null && mkv.isLevelEnabled (50)) {
						log.add(
								50,
								"PSH::Trans      IN  [RES] <-- " + "[" + trid
										+ "] [id not found]");
					}
					return;
				}
				
				// Samples the delay from when the request was created until now.
				MkvE2EDelaySampler tcSampler = getSampler(trreq.getRecord().getOrig());
				if(tcSampler != null) {
					tcSampler.sampleUsemsecsUnitsDelay(MkvSupplyTimeStamp.diffSupplyTimeStamp(trreq.getTimestamp(), mkv.timeStamp.get()));
				}
				
				// Global listeners run before the request's own listener in the same try block. If
				// a global listener throws, the request listener is not called.
				try {
					for(GlobalEventListener g : mkv.getGlobalEventListners()) {
						g.onResult(trreq, getRemoteComponent(), err, errstr.toString());
					}
					trreq.listener.onResult(trreq, err, errstr.toString());
				} catch (Throwable t) {
					if(log != null && mkv.isLevelEnabled (100)) {
						log.add(
								100, 
								"PSH:ERROR Exception in user-defined listener", t);
					}
				}
				
				
			}
		}
	}
	
	static interface RecordFilter {
		abstract public boolean accept(MkvDataOutput pendingBuf, final MkvRecord rec, int[] mask, boolean toadd) throws IOException;
	}

	static interface ConnectionListener {
		abstract public RecordFilter createFilter(final boolean toadd, final boolean record,	final int minRoute, final int maxRoute);
		abstract public void onResult(final int i, final int j);
		abstract public void reset();
	}

	final NoOpRecordListener buffer = new NoOpRecordListener();
	
	static final byte FLAG_1  = (byte) 1;
    static final byte BIT_TWO = 2;
    static final byte BIT_FOUR = 4;
    
    HashMap<String, HashSet<Pair<String, String>>> originRecords = new HashMap<String, HashSet<Pair<String, String>>>();
    
	/**
	 * One holder per thread, reused across calls. Acquiring again on the same thread, even while
	 * nested, resets the time seen by the earlier user.
	 */
	static class TimestampHolder {
		private static ThreadLocal pool = new ThreadLocal() { 
			@Override
			protected synchronized Object initialValue() { 
				return new TimestampHolder(); 
			} 
		}; 
		
		public static TimestampHolder acquire() {
			TimestampHolder res = (TimestampHolder) pool.get();
			res.startTime = 0;
			return res;
		}
		
		private long startTime = 0;
		
		private TimestampHolder() {		
		}
		
		/**
		 * Returns the current time in milliseconds, taken on the first call
		 * after {@link #acquire()} and reused until the next acquire.
		 */
		long getStartTime() {
			// Zero means no time taken since the last acquire.
			if (startTime == 0) startTime = System.currentTimeMillis();
			
			return startTime;
		}
	}

	final NoOpChainListener chainSubscriptions = new NoOpChainListener();
	
	/** Connection statistics, if any */
	ConnectionStats dispatcher = null;
	
	/** Pending notifications */
	NotificationQueue pendingQueue = new NotificationQueue();
	
	/**
	 * The volatile field gives other threads visibility of single reads and writes.
	 * Read-modify-write sequences on it are not atomic.
	 */
	static class VolatileLong {
		
		volatile long value;
		
		VolatileLong(long initial) {
			this.value = initial;
		}
	}
	
	
	boolean broken = false;

}
