package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.protocol.MessageListener;
import com.selvolix.decoder.RecordBuffer;
import com.selvolix.connection.PshConnection;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.MkvUnicodeBuffer;
import java.io.IOException;

/**
 * One PSH link to a remote component: holds the subscribe/publish managers,
 * QoS state and per-thread buffers, and reacts to inbound supply messages.
 */
public class MkvConnection {

	// -- Inner types ------------------------------------------------------

	/** Per-thread holder of a timestamp that is taken lazily on first read. */
	static class TimestampHolder {

		private static ThreadLocal pool = new ThreadLocal() {
			@Override
			protected synchronized Object initialValue() {
				return new TimestampHolder();
			}
		};

		private TimestampHolder() {
		}

		public static TimestampHolder acquire() {
			TimestampHolder res = (TimestampHolder) pool.get();
			// The holder is shared per thread, so each acquire resets it. A holder kept from an
			// earlier acquire on the same thread sees the reset.
			res.startTime = 0;
			return res;
		}

		private long startTime = 0;

		long getStartTime() {
			// Zero means "not yet taken". The clock is read on the first call after acquire, and
			// later calls return that same value.
			if (startTime == 0)
				startTime = System.currentTimeMillis();
			return startTime;
		}
	}

	interface RecordFilter {

		boolean accept(MkvDataOutput dout, MkvRecord rec, int[] fieldmask, boolean typed) throws IOException;
	}

	interface ConnectionListener {

		public void onResult(int operationid, int qosid);

		public RecordFilter createFilter(boolean allowed_to_send, boolean typed, int qosid, int localId);

		public void reset();
	}

	/** Mutable volatile long cell. */
	static class VolatileLong {
		VolatileLong(long value) {
			this.value = value;
		}
		volatile long value;
	}

	public class ObjectBuilder implements MessageListener {

		private final RecordBuffer decoder = new RecordBuffer();

		private final com.selvolix.utils.AsciiBuffer componentBuf = new com.selvolix.utils.AsciiBuffer(64);

		private final MkvDataOutput deleteMask = new MkvDataOutput(mkv);
		private final MkvDataOutput pendingBuf = new MkvDataOutput(mkv);

		/**
		 * Applies a chain supply: reads the record names selected by the mask,
		 * inserts them into the local chain and then forwards (routing) or
		 * notifies the subscribers.
		 */
		private void applyChainUpdate(AsciiBuffer obj, BinaryReader message, int[] mask, byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errmsg, int checksum, byte tunneledtype, int obj_id,
				double muts, com.selvolix.utils.AsciiBuffer path, int[] acceptedMask, MkvObject mkvObject, byte prefetch) throws Exception {
			MkvChain chain = null;
			boolean changed = false;
			try {
				chain = (MkvChain) mkvObject;
			} catch (ClassCastException cce) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}
			boolean isSub = chain.isSubscribed();
			// A chain that is invalid or not subscribed is logged and the supply is dropped.
			if (chain.isValid() && isSub) {
				int start;
				// Snapshot values 0 and 1 both replace the chain from position 0. Any other value
				// appends the names after the current end.
				if (snapshot == 0) {
					chain.clearRecords();
					start = 0;
					changed = true;
				} else if (snapshot == 1) {
					chain.clearRecords();
					start = 0;
					changed = true;
				} else {
					start = chain.size();
				}
				markChainActive(chain);

				BinaryReader din = message;
				// The reader position is saved before the names are consumed, so that when
				// routing, the stream can be rewound and the same bytes re-serialized for
				// downstream publishing.
				int dinPos = din.getPosition();

				// deserialize record names
				java.util.ArrayList recs = new java.util.ArrayList();
				StringBuilder listOfRecords = new StringBuilder();
				// The mask holds 32 bits per int, so a mask of 2 ints covers positions 0 to 63.
				int sz = mask.length << 5;
				for (int i = 0; i < sz; i++) {
					if (BitMaskUtil.isSet(mask, i)) {
						// Each name is length-prefixed, and the length counts one trailing byte
						// that is read and dropped. For example, l1 = 6 gives a 5-character name
						// followed by one skipped byte.
						int l1 = din.readInt();
						String s = din.readString(l1 - 1);
						din.readByte();
						recs.add(s);
						if (mkv.isLogLevelOrTraced(10, chain))
							listOfRecords.append(s).append(",");
					}
				}
				// An appended supply counts as a change only if it carried at least one name.
				if (!changed) {
					changed = !recs.isEmpty();
				}

				// Insertion, the size pair used in the log, and the routed republish all run under
				// the chain lock. This keeps prevlen and newlen consistent with what is published.
				synchronized (chain) {
					int prevlen = chain.size();
					chain.insertRecords(recs, start);
					recs.clear();
					recs = null;

					int newlen = chain.size();

					if (log != null) {

						if (mkv.isLogLevelOrTraced(10, chain)) {
							String slog;
							// A byte of 255 compares as -1, so the mask is needed. Snapshot 0 or
							// 255 is logged as IDL and fires onChainEvent. Every other value is
							// logged as SNP.
							if (((snapshot & 0xff) == 255) || ((snapshot == 0))) {
								slog = "PSH::Supply    IN  [IDL] <-- " + remoteComponent + " " + chain.getName() + " [local_id=" + chain.getLocalId() + "][remote_id=" + chain.getRemoteId() + "]" + (prefetch != 0 ? "  [PREFETCH]  " : "") + "[" + errmsg + "][" + checksum + "][" + tstamp + "][" + prevlen
										+ "," + newlen + "]";
							} else {
								slog = "PSH::Supply    IN  [SNP] <-- " + remoteComponent + " " + chain.getName() + " [local_id=" + chain.getLocalId() + "][remote_id=" + chain.getRemoteId() + "]" + (prefetch != 0 ? "  [PREFETCH]  " : "") + "[" + errmsg + "][" + checksum + "][" + tstamp + "][" + prevlen
										+ "," + newlen + "]";
							}
							log.add(100, slog);
						}
						if (mkv.isLogLevelOrTraced(-1, chain))
							log.add("PSH::SUP " + chain.getName() + " <-- " + remoteComponent + " snap[" + snapshot + "] listObjs[" + listOfRecords + "]");
					}

					if (mkv.isRouting()) {
						if (((snapshot & 0xff) == 255) || ((snapshot == 0))) {
							onChainEvent(chain);
						}

						din.setPosition(dinPos);
						MkvDataOutput dout = new MkvDataOutput(din, mkv.supportsUnicode());
						chain.publishSupply(dout, mask, snapshot, errcode, errmsg, prefetch != 0);
					}
				}

				// When not routing, subscribers are notified after the chain lock is released. A
				// snapshot that clears the chain counts as changed even when it carries no names.
				if (!mkv.isRouting()) {
					if (changed)
						mkv.getSubscribeManager().dispatchChainSupply(chain, null, -1, MkvChainAction.SET);
					if (((snapshot & 0xff) == 255) || ((snapshot == 0))) {
						onChainEvent(chain);
					}
				}
			} else {

				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + (!isSub ? " [not subscribed] " : " ") + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;

			}

		}

		private void applyRecordsetUpdate(AsciiBuffer obj, BinaryReader message, int[] mask, byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errmsg, int checksum, byte tunneledtype, int obj_id,
				double muts, com.selvolix.utils.AsciiBuffer path, int[] acceptedMask, MkvObject mkvObject, String recordName, byte prefetch) throws Exception {
			MkvRecordset recset = null;
			try {
				recset = (MkvRecordset) mkvObject;
			} catch (ClassCastException cce) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}
			if (!recset.isValid()) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}

			dispatcher.incMsgRecSnpRecv();
			Pair<MkvConnection, Pair<String, String>> info = recset.resolveRoute(path.toString(), false);
			// A supply whose route cannot be resolved is dropped without logging.
			if (info == null)
				return;

			if (mkv.isLogLevelOrTraced(10, mkvObject))
				log.add(100, "PSH::Supply    IN  [ADD][RECORDSET] <-- " + remoteComponent + " " + recordName + " [local_id=" + mkvObject.getLocalId() + "][remote_id=" + mkvObject.getRemoteId() + "][" + errcode + "][" + errmsg + "][0][" + tstamp + "] [" + muts + "] [mask=" + (mask != null ? BitMaskUtil.toBinaryString(mask) : "<empty>") + "] [acceptedMask=" + (acceptedMask != null ? BitMaskUtil.toBinaryString(acceptedMask) : "<empty>") + "]");

			// The returned mask comes from IntArrayPool. The finally block returns it even when
			// forwarding or notifying throws.
			int[] accMask = recset.consolidateSubscription(recordName, mask, acceptedMask, errcode, errmsg.toString(), info, MkvConnection.this, true);
			MkvRecord rec = recset.getOrCreateRecord(recordName);
			stampRecord(rec, tstamp, muts, snapshot);
			boolean toNotify = false;
			// The error code is compared before the update because updateRecordFields replaces it.
			boolean errchanged = rec.getErrorCode() != errcode;

			try {
				if (!mkvObject.isLocal() && mkv.isRouting()) {
					((MkvRecordset) mkvObject).forwardSupply(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts, info.second.first, accMask, rec, info.first);
				} else {
					toNotify = updateRecordFields(rec, mask, message, snapshot, errcode, errmsg, prefetch != 0);
					if (toNotify) {
						// Error code 24 is reported as a reject and 2 as not available.
						notifyListeners(rec, mask, snapshot, errcode == 24, errcode == 2, errchanged);
						if (rec.getErrorCode() == 2)
							rec.onNotAvailable();
					}
				}
				// Supply-error callbacks fire only when not routing, and only for codes other than
				// 0 and 2.
				if (!mkv.isRouting())
					if (errcode != 0 && errcode != 2)
						rec.onSupplyError();
			} finally {
				if (accMask != null)
					com.selvolix.pool.IntArrayPool.release(accMask);
			}
		}

		private void applyRecordUpdate(AsciiBuffer obj, BinaryReader message, int[] mask, byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errmsg, int checksum, byte tunneledtype, int obj_id,
				double muts, com.selvolix.utils.AsciiBuffer path, int[] acceptedMask, MkvObject mkvObject, String recordName, boolean isViaRecordset, byte prefetch) throws Exception {
			MkvRecord rec = null;
			try {
				rec = (MkvRecord) mkvObject;
			} catch (ClassCastException cce) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}

			if (!rec.isValid()) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}

			// A checksum of 0 skips the check. A non-zero checksum that differs from the record's
			// drops the supply before any state changes.
			if (checksum != 0 && checksum != rec.getChecksum()) {
				if (mkv.isLogLevelOrTraced(100, rec))
					log.add(100, "PSH::Supply    IN  [CHK FAILED] <-- " + remoteComponent + " " + rec.getName() + " [local=" + rec.getChecksum() + " , in=" + checksum + "]");
				return;
			}

			if (mkv.isLogLevelOrTraced(10, rec)) {
				String slog;
				if ((snapshot == 0)) {
					slog = "PSH::Supply    IN  [ADD]" + (isViaRecordset ? "[RECORDSET]" : "") + " <-- " + remoteComponent + " " + rec.getName() + " [local_id=" + rec.getLocalId() + "][remote_id=" + rec.getRemoteId() + "]" + (prefetch != 0 ? "  [PREFETCH] " : "") + " [" + errcode + "][" + errmsg + "][" + checksum+"][" + tstamp + "] [" + muts + "]";
				} else {
					slog = "PSH::Supply    IN  [SNP]" + (isViaRecordset ? "[RECORDSET]" : "") + " <-- " + remoteComponent + " " + rec.getName() + " [local_id=" + rec.getLocalId() + "][remote_id=" + rec.getRemoteId() + "]" + (prefetch != 0 ? "  [PREFETCH] " : "") + " [" + errcode + "][" + errmsg + "][" + checksum+"][" + tstamp + "] [" + muts + "]";
				}
				log.add(100, slog);
			}

			// Only snapshots count toward the received-snapshot statistic.
			if (snapshot != 0) {
				dispatcher.incMsgRecSnpRecv();
			}

			MkvType type = rec.getMkvType();

			if (type == null) {
				if (mkv.isLogLevelOrTraced(100, rec))
					log.add(100, "PSH::Supply    IN  [TYPE NOT FOUND] <-- " + remoteComponent + " " + rec.getName() + " [local=" + rec.getChecksum() + " , in=" + checksum + "]");
				return;
			}

			// Stamping happens only after the checksum and type checks, so a dropped supply never
			// moves the record's last timestamp.
			stampRecord(rec, tstamp, muts, snapshot);

			// Prefetched supply: subscribe the record with a copy of the mask.
			if (prefetch != 0) {
				getPathTracker(path);
				// The mask is copied into a pooled array. The copy goes back to the pool as soon
				// as subscribeRecord returns.
				int[] copy = com.selvolix.pool.IntArrayPool.get(mask.length);
				System.arraycopy(mask, 0, copy, 0, mask.length);
				subscribeManager.subscribeRecord(rec, copy, getPathTracker(componentBuf), false);
				com.selvolix.pool.IntArrayPool.release(copy);
			}

			boolean toNotify = false;
			// This captures the error change before the fields and error code are applied.
			boolean errchanged = rec.getErrorCode() != errcode;
			if (!rec.isLocal() && mkv.isRouting()) {
				if (!rec.isPassThrough()) {
					if (mkv.isLogLevelOrTraced(90, rec)) {
						StringBuilder sb = new StringBuilder();
						if (!rec.hasSubscribedFields(mask, sb))
							log.add(100, "PSH::Supply    IN  [WARN] <-- " + remoteComponent + " " + rec.getName() + " [local_id=" + rec.getLocalId() + "][remote_id=" + rec.getRemoteId() + "][mask=" + BitMaskUtil.toBinaryString(mask) + "][submask=" + sb.toString() + "] no fields subscribed");
					}
					// Routed records notify only when at least one field was applied.
					toNotify = rec.applyRoutedFields(mask, message, snapshot != 0, errcode, errmsg, prefetch != 0) > 0;
				} else {
					toNotify = rec.routeSupply(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts) > 0;
				}
			} else {
				toNotify = updateRecordFields(rec, mask, message, snapshot, errcode, errmsg, prefetch != 0);
			}

			if (toNotify) {
				// The error code is read after the update, so it reflects the value just applied.
				boolean notAvailable = rec.getErrorCode() == 2;
				notifyListeners(rec, mask, snapshot, false, notAvailable, errchanged);
				if (notAvailable) {
					rec.onNotAvailable();
				}
			}

		}

		private void stampRecord(MkvRecord rec, int tstamp, double muts, int snapshot) {
			double currentTime = Mkv.currentTimeMillis();
			// The flag must be computed before setLastTStamp overwrites the previous stamp. It is
			// true only for a snapshot whose stamp equals the last one, or for a record that has
			// no supply yet.
			recordLatency(rec, tstamp, muts, currentTime, snapshot != 0 && (tstamp == rec.getLastTStamp() || rec.getLastSupply() == null));
			rec.setLastTStamp(tstamp);

			rec.setMuts(muts);

		}

		private boolean updateRecordFields(MkvRecord rec, int[] mask, BinaryReader message, int snapshot, byte errcode, CharSequence errmsg, boolean prefetch) throws Exception {
			int count = 0;
			boolean errchanged = false;
			String supdet = null;
			// Fields and error are applied together under the record lock. The log line is written
			// after the lock is released.
			synchronized (rec) {
				count = rec.readFields(mask, message, prefetch);
				errchanged = rec.setError(errcode, errmsg);
				if (mkv.isLogLevelOrTraced(-1, rec))
					supdet = MkvRecordImpl.describe(rec.getMkvType(), rec.getSupply(), false, snapshot != 0, mask, mask);
			}
			if (mkv.isLogLevelOrTraced(-1, rec))
				log.add("PSH::SUP " + rec.getName() + " <-- " + remoteComponent + " " + (supdet == null ? "" : supdet));
			if (count > 0 || errchanged) {
				mkv.getCopyFromPool().countSupply(count, snapshot != 0);
			}
			// The result is true when any field was read or the error changed. Only then are
			// supply counters bumped.
			return count > 0 || errchanged;
		}

		private void notifyListeners(MkvRecord rec, int[] mask, int snapshot, boolean isReject, boolean isNotAvailable, boolean errchanged) {
			// In routing mode no local listener is notified.
			if (!mkv.isRouting()) {
				if (!mkv.getGlobalEventListners().isEmpty()) {
					SupplyTarget tonotify = null;
					try {
						// The shared notify buffer is returned in the finally block, even if a
						// global listener throws.
						tonotify = MkvSubscribeManager.acquireNotifyBuffer();
						if (rec.fillSupply(tonotify, mask, mask, snapshot != 0, false)) {
							for (GlobalEventListener g : mkv.getGlobalEventListners()) {
								g.onUpdate(rec, tonotify, snapshot != 0);
							}
						}
					} finally {
						if (tonotify != null)
							MkvSubscribeManager.releaseNotifyBuffer(tonotify);
					}
				}
				subscribeManager.dispatchSupply(rec, mask, snapshot != 0, isReject, isNotAvailable, errchanged, false);
			}
		}

		// True when the record has to be looked up by name: nothing was found
		// by id, the object found is not a record, or its name differs.
		private boolean needsRecordLookup(com.selvolix.utils.AsciiBuffer obj, MkvObject mkvObject) {
			// An empty name matches any record found by id. Only a non-empty name is compared.
			return mkvObject == null
					|| mkvObject.getMkvObjectType() != MkvObjectType.RECORD
					|| (obj.length() > 0 && !obj.equalsString(mkvObject.getName()));
		}

		/**
		 * Routes an incoming supply to the chain, record or recordset it names.
		 */
		@Override
		public void onSupply(AsciiBuffer obj, BinaryReader message, int[] mask, byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errmsg, int checksum, byte tunneledtype, int obj_id, double muts,
				com.selvolix.utils.AsciiBuffer path, int[] acceptedMask, byte prefetch) {
			// Queued notifications are flushed first, so they reach listeners before anything this
			// supply triggers.
			pendingQueue.dispatchPendingSupplies();

			MkvObject mkvObject = findObjectByName(obj, obj_id);
			// check if it is a message for a recordset sub-record.
			// In case it is we retrieve its name and retrieve the recordset
			// like it was a normal obj
			boolean isRecordsetSnapshot = objtype == 1 && prefetch == 0 && path != null && path.length() != 0;
			// An id of 0 marks the supply as arriving through a recordset.
			boolean isViaRecordset = obj_id == 0;
			String recordName = null;
			if (isRecordsetSnapshot) {
				recordName = obj.toString();
				mkvObject = publishManager.findMkvObject(MkvRecordset.getRecorsetName(recordName), false, false);
				isViaRecordset = true;
			} else if (objtype == 1 && needsRecordLookup(obj, mkvObject)) {
				mkvObject = publishManager.getRecordByName((CharSequence) obj.toString());
				isViaRecordset = true;
			}
			if (mkvObject == null) {
				// A missing object with error code 2 is not treated as an error. It is logged only
				// at level 10 or when the supply filter selects the name.
				if (errcode != 2) {
					logObject(100, null, obj, obj_id, "PSH::Supply IN ERR <-- " + remoteComponent + " " + MkvObjectType.get(tunneledtype) + " ");
				} else {
					if (mkv.isLogEnabled(10) || mkv.getProperties().isObjectSupplyFilter(recordName))
						log.add(100, "PSH::Supply    IN  [ADD][RECORDSET] <-- " + remoteComponent + " " + recordName + " [local_id=" + obj_id + "][remote_id=" + obj_id + "][" + errcode + "][" + errmsg + "][0]["
								+ tstamp + "] [" + muts + "]");
				}
				return;
			}

			try {
				// Type 0 is a chain and type 1 a record. Other types are ignored.
				switch (objtype) {
					case 0 :
						applyChainUpdate(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts, path, acceptedMask, mkvObject, prefetch);
						break;
					case 1 :
						if (isRecordsetSnapshot) {
							applyRecordsetUpdate(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts, path, acceptedMask, mkvObject, recordName, prefetch);
						} else {
							applyRecordUpdate(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts, path, acceptedMask, mkvObject, recordName, isViaRecordset, prefetch);
						}
						break;
					default :
						break;
				}
			} catch (IOException ioe) {
				if (log != null && mkv.isLevelEnabled(100))
					log.add(100, "PSH::IOERROR Failed to react to supply: " + ioe.getMessage(), ioe);
				ioe.printStackTrace();
			} catch (Exception e) {
				if (log != null && mkv.isLevelEnabled(100))
					log.add(100, "PSH::ERROR Failed to react to supply: " + e.getMessage(), e);
				e.printStackTrace();
			}
		}

	}

	// -- Connection state ------------------------------------------------

	private final Mkv mkv;
	private final MkvSubscribeManager subscribeManager;

	private final MkvPublishManager publishManager;

	private final MkvLog log;

	private final MkvConnectionQoS connectionQoS;

	private final PshConnection connectionInfo;

	/** Name of the remote component, used in log lines. */
	private String remoteComponent;

	boolean active;

	MkvConnectionDir direction;
	static final byte BIT_TWO = 2;
	static final byte BIT_FOUR = 4;
	private int flags;

	/** Per-connection statistics counters. */
	com.selvolix.registry.ConnectionStats dispatcher = null;

	NotificationQueue pendingQueue = new NotificationQueue();

	// -- Thread-local reusable buffers ------------------------------------

	/**
	 * Per-thread unicode buffer.
	 */
	public final ThreadLocal<MkvUnicodeBuffer> unicodeBuffer = new ThreadLocal<MkvUnicodeBuffer>() {
		protected synchronized MkvUnicodeBuffer createBuffer() {
			return new MkvUnicodeBuffer(mkv);
		}
		@Override
		protected MkvUnicodeBuffer initialValue() {
			return createBuffer();
		}
	};

	/**
	 * Second per-thread unicode buffer.
	 */
	public final ThreadLocal<MkvUnicodeBuffer> secondaryUnicodeBuffer = new ThreadLocal<MkvUnicodeBuffer>() {
		protected synchronized MkvUnicodeBuffer createBuffer() {
			return new MkvUnicodeBuffer(mkv);
		}

		@Override
		protected MkvUnicodeBuffer initialValue() {
			return createBuffer();
		}
	};

	boolean initialized = false;

}
