/*
 * Represents a recordset: a typed group of records whose names share a three-token dotted prefix,
 * seen from both the publishing and the subscribing side. On the publishing side,
 * acceptSubscription and rejectSubscription go through sendConsolidatingSnapshot. It resolves the
 * request's hop path to a connection, limits the accepted fields to what the snapshot holds,
 * records the outcome on the connection, sends one consolidated supply and fires availability
 * events. On the subscribing side, subscribe and unsubscribe keep per-listener pending field masks
 * in subscriptionsByRecord and forward only the newly needed fields to the publisher. When the
 * consolidation comes back, acceptSubscriptionMask or consolidateRejectSubscription drains those
 * entries, taking the publish manager, subscribe manager and this object's locks in that order.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.TextUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Keep
@KeepPublicClassMemberNames
public class MkvRecordset extends MkvObject
{
	/**
	 * Value used as rejection code when a subscription is not accepted by one
	 * of the subscription request listeners.
	 */
	public static final int    RECORDSET_SUBSCRIPTION_REJECT = 24;

	/**
	 * Separates the hops of a subscription path.
	 */
	public static final char RECORDSET_PATH_SEPARATOR = '/';

	/**
	 * Number of dots in a recordset name; the name-scanning loops stop once this many dots have
	 * been read.
	 */
	private static final int nameTokenCount = 3;
	/**
	 * Error code that consolidateSubscription handles like success: the subscription is still
	 * accepted rather than rejected.
	 */
	public static final byte PSH_SUPPLY_NOT_AVAILABLE = 2;

	/**
	 * Fixed at construction and possibly null; dispatchSubscriptionRequest hands incoming requests
	 * to it.
	 */
	private final MkvSubscriptionRequestListener subscriptionRequestListener;

	/**
	 * Record name to listener to pending entry, holding the fields a listener asked for that the
	 * publisher has not yet confirmed. It is read and written only while holding this object's
	 * monitor, and it is drained by the two consolidation methods.
	 */
	private final Map<String, Map<MkvRecordListener, SubscriptionEntry>> subscriptionsByRecord = 
			new HashMap<String, Map<MkvRecordListener, SubscriptionEntry>>();


	/**
	 * Replaced only while it is null or sealed; see setMkvType.
	 */
	private MkvType  mkvType;
	private String   typeName;
	/**
	 * One-way flag once set by setRouterToAcceptAllSubscriptions; read through
	 * isRouterAcceptingAllSubscriptions.
	 */
	private boolean routerAcceptsAllSubscriptions = false;

	/**
	 * Per-thread reusable buffer that getRecorsetName returns directly, so its result is
	 * overwritten by the next call on the same thread and must be copied before it is kept.
	 */
	static ThreadLocal<StringBuffer> recordsetNameBuffer = new ThreadLocal<StringBuffer>() {
		protected synchronized StringBuffer createBuffer() {
			return new StringBuffer();
		}

		@Override
		protected StringBuffer initialValue() {
			return createBuffer();
		}
	};

	/**
	 * Separate from recordsetNameBuffer so that the constructor can pass this buffer's result into
	 * getRecorsetName without it being cleared by setLength(0) while it is still being read.
	 */
	static ThreadLocal<StringBuffer> recordsetPrefixBuffer = new ThreadLocal<StringBuffer>() {
		protected synchronized StringBuffer createBuffer() {
			return new StringBuffer();
		}

		@Override
		protected StringBuffer initialValue() {
			return createBuffer();
		}
	};

	/**
	 * Public constructors use the already started Mkv instance and the local component as both
	 * from and originator.
	 */
	public MkvRecordset(String name, String type) throws MkvException
	{
		this(Mkv.getStartedInstance(), name, type, false, null);
	}

	public  MkvRecordset(String name, String type, boolean allowRouterToAcceptAllSubscriptions) 
			throws MkvException
	{
		this(Mkv.getStartedInstance(), name, type, allowRouterToAcceptAllSubscriptions, null);
	}
	
	public MkvRecordset(String name, String type,
						MkvSubscriptionRequestListener listener)
				throws MkvException

	{
		this(Mkv.getStartedInstance(), name, type, false, listener);
	}

	public MkvRecordset(String name, String type, 
						boolean allowRouterToAcceptAllSubscriptions,
						MkvSubscriptionRequestListener listener)
				throws MkvException

	{
		this(Mkv.getStartedInstance(), name, type, allowRouterToAcceptAllSubscriptions, listener);
	}

	/**
	 * Creates a MkvRecordSet
	 *
	 * @param mkv the reference to the Mkv instance
	 * @param name the name of the object
	 * @param type the type of this object
	 * @param lst Subscription Request Listener (can be  null)
	 */

	MkvRecordset(Mkv mkv, String name, String type,
				 MkvSubscriptionRequestListener lst)
				 throws MkvException

	{
		// The name check runs only after the superclass and type lookup have succeeded, so an
		// unpublished type is reported before a malformed name.
		this(mkv, name, lst,
			 mkv.getProperties().localComponentName, 
			 mkv.getProperties().localComponentName,
			 type, nextTimeStamp(), false);
		
		// Requires exactly three dots and three non-empty-trailing parts: "A.B.C." passes because
		// split drops the trailing empty string, while "A.B.C" (two dots) and "A..B.C." (four
		// parts) fail.
		if (TextUtil.countOccurrences(name, '.') !=3 || name.split("\\.").length!=3)
		{
			throw new IllegalArgumentException("Recordset Name is not valid, " +
				"Recordset Name {" + name + "}");
		}
	}

	/**
	 * Creates a MkvRecordSet
	 *
	 * @param mkv the reference to the Mkv instance
	 * @param name the name of the object
	 * @param type the type of this object
	 * @param lst Subscription Request Listener (can be  null)
	 */

	MkvRecordset(Mkv mkv, String name, String type,
				 boolean allowRouterToAcceptAllSubscriptions,
				 MkvSubscriptionRequestListener lst)
				 throws MkvException

	{
		// Same validation as the listener-only constructor, but it lets the caller set the router
		// flag.
		this(mkv, name, lst,
			 mkv.getProperties().localComponentName, 
			 mkv.getProperties().localComponentName,
			 type, nextTimeStamp(), allowRouterToAcceptAllSubscriptions);
		
		if (TextUtil.countOccurrences(name, '.') !=3 || name.split("\\.").length!=3)
		{
			throw new IllegalArgumentException("Recordset Name is not valid, " +
				"Recordset Name {" + name + "}");
		}
	}
	

	/**
	 * Creates a MkvRecordSet
	 *
	 * @param mkv the reference to the Mkv instance
	 * @param name the name of the object
	 * @param from publisher that has the access point identified by "name"
	 * @param orig originator of the object
	 * @param type the type of this object
	 * @param timestamp the timestamp of object creation
	 */

	MkvRecordset(Mkv mkv, String name, String from, String orig,
				 String type, int timestamp, boolean allowRouterToAcceptAllSubscriptions) throws MkvException
	{
		// Builds the recordset with no subscription request listener.
		this(mkv, name, null, from, orig, type, timestamp, allowRouterToAcceptAllSubscriptions);
	}

	/**
	 * Creates a MkvRecordSet
	 *
	 * @param mkv the reference to the Mkv instance
	 * @param name the name of the object
	 * @param lst Subscription Request Listener (can be  null)
	 * @param from publisher that has the access point identified by "name"
	 * @param orig originator of the object
	 * @param type the type of this object
	 * @param timestamp the timestamp of object creation
	 */

	MkvRecordset(Mkv mkv, String name, MkvSubscriptionRequestListener lst,
				 String from, String orig, String type, int timestamp, 
				 boolean allowRouterToAcceptAllSubscriptions) throws MkvException 

	{
		// The given name is first reduced to its prefix and then turned into the internal name.
		// For example, "A.B.C." becomes "A.B@.C._RECORDSET_", which getName turns back into
		// "A.B.C.".
		super(mkv, getRecorsetName(getRecorsetPrefixCharSequence(name)).toString(), 
				from, orig, MkvObjectType.RECORDSET, timestamp);

		// The type must already be registered with the publish manager; otherwise construction
		// fails with IllegalArgumentException.
		MkvType typeObj = mkv.getPublishManager().getMkvType (type);

		if (typeObj == null) 
		{
			throw new IllegalArgumentException("Recordset Type not yet " +
					"published, " +
					"Recordset Name {" + name + "} " +
					"Type Name {" + type + "}");
		}
		else
		{
			setMkvType(typeObj);
		}
		// Assigned after the type so that a failed type lookup leaves no partially configured
		// flags.
		this.routerAcceptsAllSubscriptions = allowRouterToAcceptAllSubscriptions;
		subscriptionRequestListener = lst;
	}


	/**
	 * There is no matching method to clear the flag; only the constructors can leave it false.
	 */
	public void setRouterToAcceptAllSubscriptions() 
	{
		routerAcceptsAllSubscriptions = true;
	}	
	
	/**
	 * Returns the Recordset Type name.
	 *
	 * @return the type of this object
	 */
	public String getType()
	{
		return typeName;
	}

	/**
	 * Returns the Recordset Type.
	 *
	 * @return the Type of this object
	 */
	public MkvType getMkvType()
	{
		return mkvType;
	}

	/**
	 * Return the subscription request listener.
	 *
	 * @return the eventual subscription request listener
	 */
	public MkvSubscriptionRequestListener getMkvSubscriptionRequestListener()
	{
		return subscriptionRequestListener;
	}

	/**
	 * set the mkvType
	 *
	 */
	synchronized final void setMkvType(MkvType t)
	{
		// A type that is already set and not sealed is kept; a null argument always clears the
		// type but leaves typeName at its last value.
		if (mkvType==null || mkvType.isSealed()) {
			mkvType = t;
			if (t != null)
				typeName = t.getName();
		}

		if (t == null)
			mkvType = null;
	}

	/**
	 * return the type checksum.
	 * The checksum of the type associated with the Recordset.
	 *
	 * @return the type checksum
	 */
	final int getTypeChecksum()
	{
		// Reads the field once so that a concurrent setMkvType(null) between the null check and
		// the hash call cannot cause a failure; returns 0 when no type is set.
		MkvType localRef = mkvType;
		if (localRef != null) {
			return localRef.getDescriptorHash();
		}
		return 0;
	}

	boolean isRouterAcceptingAllSubscriptions() 
	{
		return routerAcceptsAllSubscriptions;
	}

	/**
	 * If the publish manager already holds the record with an error code, the acceptance is sent
	 * carrying that error; if there is no record, it goes out as a plain success with code 0.
	 */
	public void acceptSubscription (MkvSubscriptionRequest request, MkvSupply snapshot)
	{
		byte errcode = 0;
		String errmsg = "";

		MkvRecord r = mkv.getPublishManager()
			.getMkvRecord(request.getRecordName());

		if (r != null) 
		{	
			errcode = r.getErrorCode();
			errmsg  = r.getErrorMessage();
		}
		consolidateSnapshot(request, snapshot, errcode, errmsg);
	}

	void consolidateSnapshot(MkvSubscriptionRequest req, MkvSupply snp, 
				byte errcode, String errmsg)
	{
		// Widens the byte code to int, since the shared sender also carries the larger reject
		// code.
		sendConsolidatingSnapshot(req, snp, (int) errcode, errmsg);
	}

	public void rejectSubscription (MkvSubscriptionRequest request, String errorMessage)
	{
		// Sends no snapshot and uses code 24, which makes the consolidation take the reject
		// branch.
		sendConsolidatingSnapshot(request, null, RECORDSET_SUBSCRIPTION_REJECT, errorMessage);
	}

	/**
	 * Expects the request to be a SubscriptionRequestImpl, because it needs the requested mask and
	 * the hop path. Every outcome, including early returns and exceptions, releases the request
	 * mask and the pooled snapshot mask in the finally block.
	 */
	private final void sendConsolidatingSnapshot(MkvSubscriptionRequest req, MkvSupply snp, int errcode, String errmsg)
	{
		SubscriptionRequestImpl sreq = (SubscriptionRequestImpl)req;

		int[] acceptedMask = sreq.getMask();
		int[] snapshotMask = IntArrayPool.getCopy(acceptedMask.length);

		int[] accMask = null;

		try {

			final String recordName = req.getRecordName();
			String path = sreq.getPath();

			Pair<MkvConnection, Pair<String, String>> info = resolveRoute(
					path, true);

			// The path did not end at this component or had no outgoing connection; resolveRoute
			// has already logged the reason.
			if (info == null)
				return;


			if (errcode == 0) 
			{
				// there's a snapshot
				if (snp != null)
				{
					try {
						// Sets one bit per field index the supply actually carries.
						markSupplyIndexes(snapshotMask, snp);
					}
					catch (Exception e) {
    					if (mkv.isLogEnabled(100)) {
    						mkv.log.add(100,
    								"PSH::Supply in sendConsolidatingSnapshot ERROR: " +
    								"Record {" + recordName  + "} " +
    								"Recordset {" + getName() + "} " +
    								"Type {" + getMkvType().getName() + "} " +
    								"NumFields {" + getMkvType().size() + "} " +
    								"SupplyFirstIndex {" + snp.firstIndex() + "} " +
    								"SupplyLastIndex {" + snp.lastIndex() + "} " +
    								"Exception {" + e + "}");
    					}
						// Rethrown after logging the field details, so the outer catch abandons
						// the whole send.
						throw e;
					}
				}
				
				// Restricts the snapshot mask to the accepted fields, so only fields that were
				// both requested and supplied are sent as snapshot data.
				BitMaskUtil.andAssign(acceptedMask, snapshotMask);
			}

			// The subscriber may have unsubscribed while the listener was deciding; in that case
			// nothing is sent or recorded.
			if (!hasSubscriberForPath(info.first, recordName, path))
			{
				if (mkv.isLogEnabled(100))
					mkv.log.add(100,
						"PSH::Supply in sendConsolidatingSnapshot: Record " + recordName + " is no longer subscribed");
				return;
			}

			MkvRecord hostingRec = null;
			// make sure that an object is there for storing the data
			if (errcode == 0)
			{
				// Only the success path needs a local record to hold the data; on error hostingRec
				// stays null in the supply and the events are skipped.
				hostingRec = getOrCreateRecord(recordName);
			}

			accMask = consolidateSubscription(recordName, snapshotMask, acceptedMask, 
								errcode, errmsg, info, info.first, false);

			// Sent after consolidateSubscription has updated the connection's subscription state,
			// so the supply matches the recorded mask.
			sendConsolidatedSupply(info, recordName, errmsg, errcode, snp, snapshotMask, accMask, hostingRec);

			if (errcode == 0)
			{
				mkv.getEventDispatcher().notifyRecordAvailable(hostingRec, true);
				mkv.getEventDispatcher().notifySubscriptionAccepted(info.first, hostingRec, acceptedMask, true);
			}
		}
		catch (Exception e) { // catch and log only
    		if (mkv.isLogEnabled(100))
    			mkv.log.add(100, "PSH::ERROR in sendConsolidatingSnapshot (Malformed Supply)", e);
		}
		finally {

			sreq.releaseMask();

			IntArrayPool.release(snapshotMask);
		}
	}

	/**
	 * The subscriber is the first hop: for "X/R1/P" it is "X", and for a path without a separator
	 * it is the whole path.
	 */
	private final boolean hasSubscriberForPath(MkvConnection con, String record, String path)
	{
		final int idx = path.indexOf(RECORDSET_PATH_SEPARATOR, 0);
		final String subscriber = (idx >= 0 ? path.substring(0, idx) : path);

		return con.getSubscription(record, subscriber) != null;
	}

	private final void sendConsolidatedSupply(Pair<MkvConnection, Pair<String, String>> info, 
			String recordName, String errmsg, int errcode, 
			MkvSupply snp, 
			int[] snapshotMask,
			int[] accMask, 
			MkvRecord rec)
			throws IOException, MkvException
	{

		AsciiBuffer recordNameSB = new AsciiBuffer();
		recordNameSB.setChars(recordName);

		AsciiBuffer errorMessageSB = new AsciiBuffer();
		errorMessageSB.setChars(errmsg != null ? errmsg : "");

		// The supply is built in a fresh MkvRecordImpl. On success with a snapshot, only masked
		// fields are copied; otherwise it is given an empty value set so that the error supply
		// carries no data.
		SupplyCache cache = new MkvRecordImpl(getMkvType(), mkv);
		if (errcode == 0 && snp != null) 
			cache.copyFromMasked(snp, snapshotMask, true, snapshotMask);
		else
			cache.readValues(new int[0], (Object[]) null, (int[]) null);

		double muts = Mkv.currentTimeMillis();

		// Converts the current millisecond time into the supply time-stamp format of this Mkv
		// instance.
		int tstamp = PrivateMkvProxy.getMkvSupplyTimeStamp(mkv)
				.fromMUTS(muts);

		// Passes info.second.first, the path without this component's hop, so the next component
		// sees a path that ends with itself.
		info.first.supplyRecordsetBuffered(recordNameSB, cache, snapshotMask,
					(byte) 1, 
					(byte) 1, tstamp, (byte) errcode,
					errorMessageSB, 
					getMkvType().getDescriptorHash(), (byte) 1, 0, 
					muts, info.second.first, accMask, rec);
	}


    /**
     * Walks field indexes until nextIndex returns a negative value.
     */
    private final void markSupplyIndexes(int[] mask, MkvSupply supply)
    {
        for (int idx = supply.firstIndex(); idx >= 0; idx = supply.nextIndex(idx))
            BitMaskUtil.set(mask, idx);
    }


	/**
	 * Returns the connection to the next hop (only when sending), the path without this component,
	 * and the subscriber. Routing example with component "P" and path "S/R/P": the last hop "P"
	 * must match or null is returned, rest is "S/R", the destination is "R" and the subscriber is
	 * "S". When not routing, the whole path is kept as rest, and the destination is the part after
	 * its last separator.
	 */
	final Pair<MkvConnection, Pair<String, String>> resolveRoute (String path, boolean sending)
	{
		int idx = path.length();

    	if (mkv.isRouting())
    	{
			idx = path.lastIndexOf(RECORDSET_PATH_SEPARATOR, path.length()-1);
			String me = path.substring(idx+1, path.length());

			if (!me.equals(mkv.getProperties().getComponentName()))
			{
	    		if (mkv.isLogEnabled(100))
    				mkv.log.add(100, "PSH::Supply OUT ERR --> " + me + " [wrong path hop] " +
    						11 + " [lookup_id=" + getLocalId() + "] [path=" + path + "] [hop=" + me + 
    						"] [expected=" + mkv.getProperties().getComponentName() + "]");
				return null;
			}
    	}

		String rest = (idx >= 0 ? path.substring(0, idx) : path);

		final MkvConnection cout;

		if (sending)
		{
			// Searches backwards from just before this component's hop, so the destination is the
			// hop preceding it; without another separator the whole rest is used.
			int idx2 = path.lastIndexOf(RECORDSET_PATH_SEPARATOR, idx-1);
			String new_dest =  (idx2 >= 0 ? path.substring(idx2+1, idx) : rest);


			cout = mkv.getPlatform().getConnectionRegistry().findConnection(new_dest);

	    	if (cout == null)
	    	{
	    		if (mkv.isLogEnabled(100))
	    			mkv.log.add(100, "PSH::Supply OUT ERR --> " + rest + " [wrong path dest] " +
	    					11 + " [lookup_id=" + getLocalId() + "] [path=" + path + "] [dest=" + new_dest + "]");
		    	return null;
	    	}
		}
		else
			cout = null;

		idx = path.indexOf(RECORDSET_PATH_SEPARATOR, 0);
		// With no separator, the subscriber falls back to rest.
		final String subscriber = (idx >= 0 ? path.substring(0, idx) : rest);

		return new Pair<MkvConnection, Pair<String, String>>(cout, new Pair<String, String>(rest, subscriber));
	}

	/**
	 * Records the accepted mask on the connection and clears its pending subscription, then takes
	 * the accept or reject path. It returns a pooled copy of the accepted mask on acceptance, or
	 * null on rejection. When resolveRoute was called without sending, info.first is null and the
	 * receiving connection is used instead.
	 */
	final int[] consolidateSubscription (String recordName, int[] snapshotMask, int[] acceptedMask, int errcode, String errmsg, 
			Pair<MkvConnection, Pair<String, String>> info, 
			MkvConnection receiverConnection,
			boolean fromNetwork)
			throws MkvException
	{
		MkvConnection subscriptionConnection = (info.first != null ? info.first : receiverConnection);

		subscriptionConnection.updateSubscriptionMask(recordName, info.second.second, acceptedMask);
		subscriptionConnection.removeSubscription(getOrig(), recordName, info.second.second, acceptedMask);

		// The record is created here even for rejections, so both branches have a record to work
		// on.
		MkvRecord hostingRec = getOrCreateRecord(recordName);

		int[] accMask = null;

		if (errcode == 0 || errcode == PSH_SUPPLY_NOT_AVAILABLE) 
		{
			if (mkv.isLogLevelOrTraced(10, hostingRec))
				mkv.log.add(100, "PSH::Supply " + 
						"   " + (fromNetwork ? "IN" : "OUT") + 
						"  [CONSOLIDATE][RECORDSET] " + 
						(fromNetwork ? "<-- " : "--> ") + 
						receiverConnection.getRemoteComponent() + " " + hostingRec.getName() + 
						" [local_id=" + getLocalId() +"][remote_id=" + getRemoteId()+ "][" + 
						errcode + "][" + errmsg + "][0] [0] " + 
						"[snapshotMask=" + BitMaskUtil.toBinaryString(snapshotMask) + "] " +
						"[subscribedMask=" + BitMaskUtil.toBinaryString(acceptedMask) + "] " +
						"[acceptedMask=" + BitMaskUtil.toBinaryString(acceptedMask) + "]");

			accMask = acceptSubscriptionMask(hostingRec, acceptedMask, receiverConnection, subscriptionConnection);
		}
		else 
		{
			consolidateRejectSubscription(hostingRec, receiverConnection, subscriptionConnection, info.second.second);
		}

		return accMask;
	}

	/**
	 * Returns a pooled copy of acceptedMask that the caller then owns. When routing, the
	 * subscription is registered for the connection and propagated through its buffer. Otherwise
	 * each waiting listener receives the part of its pending fields that was accepted, and
	 * listeners with nothing left pending are removed. For example, if a listener is pending on
	 * {1,2} and {1} is accepted, it is subscribed to {1} and stays pending on {2}.
	 */
	final int[] acceptSubscriptionMask(MkvRecord hostingRec, int[] acceptedMask, MkvConnection receiverConnection,
			MkvConnection subscriptionConnection)
	{
		int[] accMask = null;

		final MkvPublishManager pm = mkv.getPublishManager();
		final MkvSubscribeManager sm = mkv.getSubscribeManager();

		accMask = IntArrayPool.get(acceptedMask.length);
		System.arraycopy(acceptedMask, 0, accMask, 0, acceptedMask.length);

		hostingRec.markSubscribed(true, BitMaskUtil.cardinality(accMask));

		boolean isNew = false;

		int[] sMask = IntArrayPool.get(acceptedMask.length);
		System.arraycopy(acceptedMask, 0, sMask, 0, acceptedMask.length);

		try {
			// Gets its own pooled copy, which is released in the finally block once the call
			// returns.
			isNew = sm.addRecordSubscriptionEx(subscriptionConnection, hostingRec, sMask, true);

			if (mkv.isRouting()) 
			{
				sm.subscribeRecord(hostingRec, acceptedMask, subscriptionConnection.buffer, true);

				if (isNew)
					receiverConnection.dispatcher.onSubscriptionAdded();	
			}
			else 
			{
				// Locks in the same pm, sm, this order as consolidateRejectSubscription to keep
				// the lock order consistent between the two paths.
				synchronized (pm) 
				{
					synchronized (sm)
					{
						synchronized (this)
						{
							Map<MkvRecordListener, SubscriptionEntry> data = subscriptionsByRecord.get(hostingRec.getName());

							if (data != null) 
							{
								// Collected and removed after the loop, because removing from the
								// map while iterating its entry set would throw
								// ConcurrentModificationException.
								Set<MkvRecordListener> toRemove = new HashSet<MkvRecordListener>();

								for (Map.Entry<MkvRecordListener, SubscriptionEntry> entry: data.entrySet()) 
								{
									SubscriptionEntry sub = entry.getValue();

									int[] subMask  =  sub.getMask();

									int[] tmp = IntArrayPool.get(subMask.length);
									System.arraycopy(subMask, 0, tmp, 0, subMask.length);

									try {
										// Narrows the temporary copy to the accepted part of this
										// listener's pending fields.
										BitMaskUtil.andAssign(accMask, tmp);

										sm.subscribeRecord(hostingRec, tmp, entry.getKey(), true);

										// Drops the accepted fields from the pending mask; an
										// empty result means the listener has nothing left to wait
										// for.
										BitMaskUtil.andNotAssign(accMask, subMask);

										if (BitMaskUtil.isEmpty(subMask))
											toRemove.add(entry.getKey());
									}
									finally {
										IntArrayPool.release(tmp);
									}
								}

								for (MkvRecordListener hndl: toRemove)
									data.remove(hndl);
							}
						}	
					}
				}

				// Called only after all waiting listeners have been served, and only when not
				// routing.
				hostingRec.completeSubscription();
			}
		}
		finally {
			IntArrayPool.release(sMask);
		}

		return accMask;
	}

	/**
	 * When routing, it acts only if the rejecting subscriber is the directly connected component.
	 * It then removes that connection's record subscription, propagates the change upstream for
	 * non-local records and notifies the dispatcher. When not routing, every pending listener of
	 * the record is passed to subscribeRecord with its whole pending mask, and then all pending
	 * entries for the record are dropped.
	 */
	final void consolidateRejectSubscription(MkvRecord hostingRec, MkvConnection receiverConnection, MkvConnection subscriptionConnection, String subscriber)
	{
		final MkvPublishManager pm = mkv.getPublishManager();
		final MkvSubscribeManager sm = mkv.getSubscribeManager();

		if (mkv.isRouting()) 
		{
			if (subscriptionConnection.getRemoteComponent().equals(subscriber))
			{
				int[] accMask = sm.getRecordSubscriptionMask(subscriptionConnection, hostingRec);

				if (accMask != null)
				{
					try {
						boolean isRemoved =  sm.removeRecordSubscription(subscriptionConnection, hostingRec, accMask);

						if (!hostingRec.isLocal() && mkv.isRouting() && receiverConnection != null)
						{
							try {
								// A broken connection during propagation is logged and ignored, so
								// the removal and the notification still happen.
								hostingRec.propagateSubscription(receiverConnection.buffer, accMask, true);
							} catch (MkvConnectionException e) {
			    				if (mkv.isLevelEnabled(10))
			    					mkv.log.add(10, "PSH::ERROR in consolidateRejectSubscription", e);
								
							}
						}

						if (isRemoved && receiverConnection != null) 
							receiverConnection.dispatcher.onSubscriptionRemoved();
					}
					finally {
						// The mask obtained from the subscribe manager is returned to the pool
						// here.
						IntArrayPool.release(accMask);
					}
				}
			}
		}
		else 
		{
			Map<MkvRecordListener, SubscriptionEntry> data = null;

			synchronized (pm) 
			{
				synchronized (sm)
				{
					synchronized (this)
					{
						data = subscriptionsByRecord.get(hostingRec.getName());

						if (data != null) 
						{
							for (Map.Entry<MkvRecordListener, SubscriptionEntry> entry: data.entrySet()) 
							{
								SubscriptionEntry sub = entry.getValue();

								int[] subMask  =  sub.getMask();

								int[] tmp = IntArrayPool.get(subMask.length);
								System.arraycopy(subMask, 0, tmp, 0, subMask.length);

								try {
									sm.subscribeRecord(hostingRec, tmp, entry.getKey(), true);
								}
								finally {
									IntArrayPool.release(tmp);
								}
							}

							// Removed under the same locks as the iteration, so no listener can be
							// added between the hand-off and the removal.
							subscriptionsByRecord.remove(hostingRec.getName());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Holds the publish manager lock across lookup and creation, so two threads cannot both add
	 * the same record. A new record inherits this recordset's from, originator and type.
	 */
	MkvRecord getOrCreateRecord(String recordName) throws MkvException
	{
		final MkvPublishManager pm = mkv.getPublishManager();
		MkvRecord hostingRec = null;
		
        synchronized (pm)
        {
        	try {
	        	hostingRec = (MkvRecord) pm.findMkvObject (recordName, false, false);
        	}
        	finally {
        		if (hostingRec == null)
        		{
    	        	hostingRec = pm.getRecordByName ((CharSequence) recordName);
    	            if (hostingRec == null)
    	            {
    	                hostingRec = new MkvRecord(mkv, recordName, getFrom(), getOrig(),
    	                		getMkvType(), MkvObject.nextTimeStamp());
    	            	pm.addRecord(hostingRec);
    	            }
        		}	
        	}
        }
        return hostingRec;
	}


	/**
	 * Inject a supply for a particular record.
	 * The system looks for the specified record. If the system is not subscribed to
	 * the relevant record, it throws MkvObjectNotAvailableException.
	 * @param recordName the record name
	 * @param supply the Supply object
	 * 
	 * @throws MkvObjectNotAvailableException raised when the record does not
	 * 						exist in the repository
	 */
	public void supplyRecord(String recordName, MkvSupply supply)
			throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException, MkvFieldNotFoundException,
			MkvObjectNotLocalException, MkvInvalidSupplyException 
	{

		// Looks up the record by name first and then through getMkvRecord; the method throws only
		// when both lookups return null.
		MkvRecord r = mkv.getPublishManager().getRecordByName((CharSequence) recordName);

		if (r != null) 
		{
			r.supply(supply);
		} 
		else 
		{
			r = mkv.getPublishManager().getMkvRecord(recordName);
			if (r == null)
				throw new MkvObjectNotAvailableException("Record " + recordName + " is not subscribed");
			r.supply(supply);
		}
	}

	/**
	 * Supply a subscribed Record with an error condition.
	 * The system looks for the specified record. If the system is not subscribed to
	 * the relevant record, it throws MkvObjectNotAvailableException.
	 *
	 * @param recordName the name of the record to supply
	 * @param code the error code
	 * @param error the error string
	 *
	 * @throws MkvObjectNotAvailableException raised when the record does not
	 * 						exist in the repository
	 */
	public void supplyRecordError(String recordName, byte code, String error)
			throws MkvException 
	{
			// Uses the same two-step lookup as supplyRecord, but delivers an error code and
			// message instead of data.
			MkvRecord r = mkv.getPublishManager().getRecordByName((CharSequence) recordName);

			if (r != null) 
			{
				r.supplyError(code, error);
			} 
			else 
			{
				r = mkv.getPublishManager().getMkvRecord(recordName);
				if (r == null)
					throw new MkvObjectNotAvailableException("Record " + recordName + " is not subscribed");
				r.supplyError(code, error);
			}
		}
	
	
	/**
	 * Accepts names of at least six characters that end with a dot and contain exactly three dots.
	 * For example, with "A.B.C." the dots at indexes 1, 3 and 5 each follow a non-dot, giving a
	 * count of 3. After each dot, the next character is skipped.
	 */
	static boolean isRecordsetName (CharSequence rsetName) 
	{
		int len = rsetName.length(); 
		
		if (len >= 6 && '.' == rsetName.charAt(len-1)) 
		{
			int tknCnt = 0;
			
			for (int i=1; i<len;i++) {
				if ('.' == rsetName.charAt(i)) {
					
					if ('.' != rsetName.charAt(i-1)) {
						tknCnt++;
						if (tknCnt > nameTokenCount)
							return false;
					}
					i++;
				}
			}
			
			return tknCnt == nameTokenCount;
		}
		
		return false;
	}
	
	/**
	 * Get a Recordset Name from a Record name from the Recordset
	 */
	public static CharSequence getRecorsetName(CharSequence recordName) 
	{
		int slashCount = 0;
		
		StringBuffer sb = recordsetNameBuffer.get();
		sb.setLength(0);
			
		for (int i = 0; i < recordName.length() && slashCount < nameTokenCount; i++) 
		{
			char ch = recordName.charAt(i);
			if (ch == '.') {
				
				if (++slashCount == 2)
					sb.append('@');
				
			}
			sb.append(ch);
		}
			
		// Supplies the third dot when the name stops after its third token, and counts it so that
		// the suffix is still appended.
		if (slashCount >= 2 && sb.charAt(sb.length()-1) != '.') 
		{
			slashCount++;
			sb.append('.');
		}
			
		if (slashCount >= nameTokenCount) 
		{
			sb.append("_RECORDSET_");
			return sb;
		}
		else
			return recordName;
	}
	
	/**
	 * Get a Recordset Name from a Record name from the Recordset
	 * without the suffix of the actual recordset...
	 */
	public static String getRecorsetPrefix(String recordName) 
	{
		return getRecorsetPrefixCharSequence(recordName).toString();
	}
	
	/**
	 * Get a Recordset Name from a Record name from the Recordset
	 * without the suffix of the actual recordset...
	 */
	public static CharSequence getRecorsetPrefixCharSequence(CharSequence recordName) 
	{
		int slashCount = 0;
		
		StringBuffer sb = recordsetPrefixBuffer.get();
		sb.setLength(0);
			
		for (int i = 0; i < recordName.length() && slashCount < nameTokenCount; i++) 
		{
			char ch = recordName.charAt(i);
			if (ch == '.') {
				
				// The buffer cannot be empty here, because the first dot has already been
				// appended.
				if (++slashCount == 2 && sb.charAt(sb.length()-1) == '@')
					sb.setLength(sb.length()-1);
				
			}
			sb.append(ch);
		}
			
		if (slashCount >= 2 && sb.charAt(sb.length()-1) != '.') 
		{
			sb.append('.');
		}
			
		return sb;
	}
	

	/**
	 * Returns the Recordset name: the first three dot-separated tokens of the
	 * internal name, each followed by a dot, without the <i>_RECORDSET_</i> suffix.
	 *
	 * @return the name of this object
	 */
	@Override
	public String getName()
	{
		return getRecorsetPrefix(name);
	}

	/**
	 * The assertion only runs with assertions enabled; an empty mask otherwise reaches
	 * updateSubscription and sends nothing.
	 */
	void subscribe(String recordName, MkvRecordListener rhndl, int[] mask, AsciiBuffer path)
			throws MkvConnectionException
	{
		assert (mask != null && !BitMaskUtil.isEmpty(mask));
	
		updateSubscription(recordName, mask, true /*atStart */, path, rhndl);
	}

	void unsubscribe(String recordName, MkvRecordListener rhndl, int[] mask, AsciiBuffer path) 
			throws MkvConnectionException
	{
		assert (mask != null && !BitMaskUtil.isEmpty(mask));

		updateSubscription(recordName, mask, false /*atStart */, path, rhndl);
	}

	/**
	 * Updates the subscription to the object.
	 *
	 * @param start <I>true</I> if the system should start the subscription,
	 * 		  <i>false</i> if the system should stop the subscription
	 * @param rhndl the record handler to use
	 */
	final void updateSubscription(String recordName, int[] mask, boolean start, AsciiBuffer path, MkvRecordListener rhndl)
			throws MkvConnectionException 
	{

		if (isLocal()) 
		{
			return;
		}

		MkvConnection conn = mkv.getPlatform().getConnectionRegistry()
				.findConnection(getFrom());
		try {
			if (conn == null || !conn.direction.isIn())
			{	
				throw new MkvConnectionException("No longer connected to ["
						+ getFrom() + "] publisher of [" + getName() + "]");
			}

			// update local handler
			if (rhndl != null)
			{
				// here we manage a subscription to a record field-set
				final MkvPublishManager pm = mkv.getPublishManager();

				if (start)
				{
					// Copied before addSubscription narrows mask in place, so the delayed supply
					// covers every field the listener asked for.
					int[] maskCopy = IntArrayPool.get(mask.length);

	    			System.arraycopy(mask, 0, maskCopy, 0, mask.length);
	    			
	    			try {
	    				
		    			boolean changed = addSubscription(recordName, rhndl, mask);
		    			
		    			if (changed)
		    			{
		    				MkvRecord rec = getOrCreateRecord(recordName);
	
		    					SubscriptionEntry rhndlFindEntry =  RecordArrays.findEntry(rec.subscriptionEntries, rhndl);
		    					
		    					if (rhndlFindEntry != null) {
		    						// Marks the listener's existing record entry as not ready
		    						// until the delayed supply has been dispatched.
		    						rhndlFindEntry.setReady(rec, false);
		    					}
		    					
		    				mkv.getSubscribeManager().dispatchDelayedSupply(rec,
		    						new SubscriptionEntry(rhndl, maskCopy)); 
		    			}
	    			}
	    			finally {
	    				IntArrayPool.release(maskCopy);
	    			}
				} 
				else 
				{
					removeSubscription(recordName, rhndl, mask);

					MkvRecord rec = (MkvRecord) pm.findMkvObject(recordName, false, false);
					if (rec == null)
						rec = pm.getRecordByName((CharSequence) recordName);

					if (rec != null)
					{
						int unsub_type = mkv.getSubscribeManager().unsubscribeRecordFields(rec, mask, rhndl, true);

						// Whether the subscribe manager returned 2 decides the flag passed here.
						// The record is removed from the publish manager only when it is removable
						// and no longer subscribed.
						rec.updateSubscribedFields(unsub_type == 2, mask);

						if (rec.isRemovable() && !rec.isSubscribed())
							pm.removeRecord((CharSequence) recordName);
					}
				}
			}


			// After addSubscription has run, an empty mask means every requested field was already
			// pending or held, so no network request is needed.
			if (BitMaskUtil.cardinality(mask) != 0) 
			{
				conn.subscribeRecordset(this, recordName, mask, start, path, null);
			}
		}
		catch (Throwable thw) {
			if (conn != null)
				conn.onConnectionBroken(thw);

			throw new MkvConnectionException("Connection to ["
					+ getFrom() + "] closed");
		}
	}


	/**
	 * Returns whether the request adds fields not already covered for this listener, and narrows
	 * mask in place to those fields. For example, if the listener is pending on {1,2} and asks for
	 * {2,3}, mask becomes {3}, the pending entry grows to {1,2,3} and the result is true. Fields
	 * already held in the record's own entry for the listener are also removed from mask.
	 */
	final boolean addSubscription(String recordName, MkvRecordListener rhndl, int[] mask)
	{
		MkvRecord rec = null;
		boolean created = false, result = false;

		// The record is fetched under the publish manager lock but used under this object's lock,
		// so the manager lock is not held while this one is taken.
		synchronized (mkv.getPublishManager())
		{
			rec = mkv.getPublishManager().getMkvRecord(recordName);
		}

		synchronized (this)
		{
			Map<MkvRecordListener, SubscriptionEntry> data = subscriptionsByRecord.get(recordName);

			if (data == null) 
			{
				data = new HashMap<MkvRecordListener, SubscriptionEntry>();
				subscriptionsByRecord.put(recordName, data);
			}

			SubscriptionEntry sub = data.get(rhndl);

			if (sub == null) 
			{
				// A cloned mask is stored, because the caller's array is narrowed below.
				sub = new SubscriptionEntry(rhndl, mask.clone());
				data.put(rhndl, sub);
				created = true;
				result = true;
			}
			else
			{
				result = !BitMaskUtil.containsAll(sub.getMask(), mask);
				BitMaskUtil.andNotAssign(sub.getMask(), mask);
			}

			if (rec != null)
			{
				synchronized (rec)
				{
					SubscriptionEntry rhndlFindEntry =  RecordArrays.findEntry(rec.subscriptionEntries, rhndl);

					if (rhndlFindEntry != null)
					{
						if (created)
						{
							result = !BitMaskUtil.containsAll(rhndlFindEntry.getMask(), mask);
						}
						else 
						{
							result = !BitMaskUtil.isSubsetOfUnion(sub.getMask(), rhndlFindEntry.getMask(), mask);
						}

						BitMaskUtil.andNotAssign(rhndlFindEntry.getMask(), mask);
					}
				}
			}

			// Merges the newly needed fields into the pending entry, so later requests see them as
			// already pending.
			BitMaskUtil.orAssign(mask, sub.getMask());
		}

		return result;
	}

	/**
	 * Removes the fields in mask from the listener's pending entry and leaves mask itself
	 * unchanged. It returns true when there is no entry, or when fields are still pending. An
	 * emptied entry stays in the map.
	 */
	final synchronized boolean removeSubscription(String recordName, MkvRecordListener rhndl, int[] mask)
	{
		Map<MkvRecordListener, SubscriptionEntry> data = subscriptionsByRecord.get(recordName);

		if (data == null) 
		{
			return true;
		}

		SubscriptionEntry sub = data.get(rhndl);

		if (sub == null)
			return true;

		BitMaskUtil.andNotAssign(mask, sub.getMask());

		return (BitMaskUtil.cardinality(sub.getMask()) != 0);
	}

	
	final int forwardSupply(AsciiBuffer obj,
							BinaryReader message, 
							int[] mask, 
							byte objtype,
							byte snapshot,
							int tstamp,
							byte errcode,
							AsciiBuffer errmsg,
							int checksum, 
							byte tunneledtype,
							int obj_id,
							double muts,
							String path,
							int[] acceptedMask,
							MkvRecord rec,
							MkvConnection dest)
			throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException, MkvFieldNotFoundException,
			MkvObjectNotLocalException, MkvInvalidSupplyException, IOException 
	{
		// Computed up front and returned even when the send fails with an IOException.
		int count = (mask != null ? BitMaskUtil.cardinality(mask) : 0);

		if (mkv.isLogLevelOrTraced(-1, rec))
		{
			// Decoding for the log moves the reader, so its position is saved here and restored
			// before the real send.
			int pos = message.getPosition();
			
			MkvRecordImpl supply = new MkvRecordImpl(getMkvType(), mkv);
			String supdet = null;
			if (mask != null && acceptedMask != null)
			{
				supply.writeDelta(mask, acceptedMask, message);
				supdet = MkvRecordImpl.describe(getMkvType(), supply, false, true, mask, mask);
			}
			mkv.log.add("PSH::SUP [RECORDSET] " + obj.toString() + 
					" --> " + dest.getRemoteComponent() + " " + 
					(supdet != null ? supdet : ""));

			message.setPosition(pos);
		}

		try {
			dest.supplyRecordset(obj, message, mask, objtype,
					snapshot, tstamp, errcode, errmsg, checksum,
					tunneledtype, obj_id, muts, path,
					acceptedMask, rec);	
		}
		catch (MkvException e) {
			// Protocol errors from the connection are rethrown as MkvInvalidSupplyException with
			// the cause attached.
			throw new MkvInvalidSupplyException("Malformed Supply", e);
		}
		catch (IOException e) {
			// I/O failures mark the destination connection broken and are not rethrown.
			dest.onConnectionBroken(e);
		}

		return count;

	}

	final void endConsolidation()
	{
		// Clears the copy pool shared across this Mkv instance.
		mkv.getCopyFromPool().clear();
	}

	/**
	 * Passes every incoming request to the listener given at construction.
	 */
	final void dispatchSubscriptionRequest(MkvSubscriptionRequest req) {
		subscriptionRequestListener.onSubscriptionRequest(this, req);
	}

	/**
	 * Compares against the normalized prefix. For example, "A.B.C.REC1" belongs to "A.B.C." or to
	 * "A.B@.C._RECORDSET_". The trailing dot keeps "A.B.CX.R" from matching "A.B.C.".
	 */
	static boolean isRecordOfRecordset (String recordName, String recordsetName)
	{
		return startsWithRecordsetPrefix(recordName, getRecorsetPrefixCharSequence(recordsetName));
	}

	static boolean startsWithRecordsetPrefix(String recordName, CharSequence prefix)
	{
		// Copies the prefix to a String, so the thread-local buffer it may come from is read
		// before any later reuse.
		return recordName.startsWith(prefix.toString());
	}
	
}
