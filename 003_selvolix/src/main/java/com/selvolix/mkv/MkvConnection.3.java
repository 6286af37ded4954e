package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQStatus;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.StringCodec;
import java.io.IOException;

public class MkvConnection {

	/**
	 * This mask is shared by every instance and must never be written to.
	 */
	private final static int[] emptyMask = new int[32];

	private final Mkv mkv;

	private final MkvSubscribeManager subscribeManager;

	private final MkvPublishManager publishManager;
	
	private final MkvPlatform platform;

	private final MkvLog log;

	protected MessageEncoder connection;

	private volatile int throttleTick = 0;

	private String remoteComponent;

	boolean active;

	private boolean hasLookupIds = false;

	private final boolean dtFlowControl;

	final RecordBuffer buffer = new RecordBuffer();

	private Sender sender;

	private boolean congested = false;

	static final byte BIT_TWO = (byte) (1 << 1);

	static final byte BIT_FOUR = (byte) (1 << 2);

	private int flags;

	/**
	 * Record filter handed to the encoder together with each supplied record.
	 */
	static interface RecordFilter {
		boolean accept(MkvDataOutput out, MkvRecord rec, int[] mask,
				boolean c) throws IOException;
	}

	com.selvolix.registry.ConnectionStats dispatcher = null;

	/* package */boolean componentChecked = false;

	private RecordFilter filter;

	final void sendSubscribe(final MkvChain chain, final boolean start,
			final CharSequence path, final int[] mask,
			final int[] dtPrefetchMask) throws IOException {

		final String name = chain.getName();
		if (log != null && mkv.isLevelEnabled(90)) {
			log.add(90, "PSH::Subscribe OUT "
					+ "[" + (start ? "ADD" : "DEL") +"] --> "
					+ this.remoteComponent
					+ " " + name
					+ " [local_id=" + chain.getLocalId() + "]"
					+ " [remote_id=" + chain.getRemoteId()+ "]"
					+ ( dtPrefetchMask != null ? "  [prefetchMask="+BitMaskUtil.toBinaryString(dtPrefetchMask)+"] " : "")
					+ (path != null ? " [path=" + path + "]":"" ));
		}
		// The chain is marked active before the request goes out. On stop it is unmarked only
		// after the request, and not at all when listeners remain.
		if (start)
			markChainActive(chain);
		synchronized (subscribeManager) {
			// While other listeners still use the chain, a stop request is dropped. Holding the
			// subscribeManager lock keeps this check and the send together.
			if (!start && subscribeManager.hasChainListeners(chain))
				return;
			this.connection.sendSubscribeRequest(
					chain.getRemoteId() == 0 ? name : null,
					chain.getRemoteId(),
					emptyMask,
					(byte) 0,
					(start ? (byte) 1 : (byte) 0),
					(byte) 0,
					0,
					0,
					(byte) 0,
					path, mask,dtPrefetchMask,null);
		}
		platform.recordFlushCandidate(this);
		if (!start)
			unmarkChain(chain);

	}

	final boolean supplyRecord(final MkvRecord rec, final int[] mask,
			boolean snapshot, TimestampHolder _stampholder, boolean errchanged)
			throws IOException, MkvException {
		return supplyRecordImpl(rec, mask, snapshot, _stampholder, errchanged,
				rec.isViaRecordset(), null, false);
	}

	final boolean supplyRecordWithPath(final MkvRecord rec,
			final CharSequence path, final int[] mask,
			TimestampHolder _stampholder) throws IOException, MkvException {
		return supplyRecordImpl(rec, mask, true, _stampholder, false, rec.isViaRecordset(),
				path, true);
	}

	final void supplyRecordError(final MkvRecord rec, boolean snapshot,
			TimestampHolder _stampholder, byte error, String errorMessage)
			throws IOException, MkvException {

		// An error code of 0 means there is no error to report, so nothing is sent.
		if (error == 0)
			return;

		try {
			// Empty masks mean the update carries only the error, with no field values.
			connection.sendRecord(rec, BitMaskUtil.EMPTY_MASK,
					BitMaskUtil.EMPTY_MASK, (byte) (snapshot ? 1 : 0),
						!this.hasLookupIds ? 0 : rec.getLocalId(), remoteComponent, null, null,
						true, error, errorMessage, false, filter,
						2 == (flags & BIT_TWO));
			platform.recordFlushCandidate(this);
		} catch (MkvException e) {
			if (this.mkv.isLogLevelOrTraced(100, rec))
				this.log.add(100,
					"PSH::Supply    ERR" + " --> " + this.remoteComponent
				+ " " + rec.getName()
				+ " [local_id=" + rec.getLocalId() + "]"
				+ " [remote_id=" + rec.getRemoteId()+ "]", e);
			throw e;
		}
	}

	final boolean supplyRecordImpl(final MkvRecord rec, final int[] mask,
			boolean snapshot, TimestampHolder _stampholder, boolean errchanged,
			final boolean viaRecordset, final CharSequence path,
			final boolean prefetch) throws IOException, MkvException {

			// The merged mask comes from IntArrayPool. The null return happens before the try, so
			// the finally only releases a mask that was actually acquired; every later return goes
			// through it.
			final int[] tmask = subscribeManager.getRecordMergedMask(this, rec);
			if (tmask == null) {
				if (this.mkv.isLogLevelOrTraced(10, rec))
					this.log.add(100, "PSH::Supply    [SKIPPED]" + " --> "
							+ this.remoteComponent + " " + rec.getName()
							+ " no subscription mask");
				return false;
			}
			try {
		// A changed, nonzero error code is sent at once with the full merged mask. This skips the
		// delta check and flow control below.
		if (errchanged) {
			if (rec.getErrorCode() != 0) {
				try {
					connection.sendRecord(rec, tmask, mask,
							(byte) (snapshot ? 1 : 0), this.hasLookupIds && !viaRecordset ? rec
									.getLocalId() : 0, remoteComponent, null,
							null, errchanged, false, filter,
							2 == (flags & BIT_TWO));
					platform.recordFlushCandidate(this);
					return true;
				} catch (MkvException e) {
					if (this.mkv.isLogLevelOrTraced(100, rec))
						this.log.add(100,
							"PSH::Supply    ERR" + " --> "
							+ this.remoteComponent + " " + rec.getName()
							+ " [local_id=" + rec.getLocalId() + "]"
							+ " [remote_id=" + rec.getRemoteId()+ "]", e);
					throw e;
				}
			}
		}

		// If no field is left to send and the error state is unchanged, nothing goes out and the
		// method reports false.
		if (! BitMaskUtil.andAssignChanged(mask, tmask) && !errchanged) {
			if (this.mkv.isLogLevelOrTraced(10, rec))
				this.log.add(100, "PSH::Supply    [SKIPPED]" + " --> "
						+ this.remoteComponent + " " + rec.getName()
						+ " no delta to send");
			return false; // no values to send
		}

		// Prefetch supplies never pass through flow control; they are always sent directly.
		if (this.dtFlowControl && !prefetch) {
			final int r = routeRecord(rec, this, tmask,
					(this.connection.isWritable() || this.congested),
					throttleTick, snapshot, _stampholder);
			// The low byte of the route result is the outcome; bits 0x100 and 0x200 are separate
			// flags.
			final int res = r & 0xFF;
			switch (res) {
				// Outcome 0 means the update was held back. It counts as suspended, and bit 0x200
				// asks the sender to flush.
				case 0:
					if (this.mkv
							.isLogLevelOrTraced(10, rec))
						this.log.add(100, "PSH::Supply "
								+ "   OUT [SUS]"
								+ " --> " + this.remoteComponent
								+ " " + rec.getName()
								+ " [local_id=" + rec.getLocalId() + "]"
								+ " [remote_id=" + rec.getRemoteId()+ "]"
								+ "[" + rec.getLastTStamp() + "]"
								+ " [" + rec.getLastMUTStamp() + "]");
					dispatcher.incMsgRecSus();
					if ((r & 0x200) != 0)
						this.sender.requestFlush();
					return true;
				// Outcome 1 means the update was not sent; it is counted as discarded only when
				// bit 0x100 is clear. Both outcomes return true without writing anything here, and
				// any other outcome falls through to a normal send.
				case 1:
					if ((r & 0x100) == 0) {
						if (this.mkv.isLogLevelOrTraced(10,
								rec))
							this.log.add(100,
									"PSH::Supply    OUT [DSC]" + " --> "
											+ this.remoteComponent + " "
											+ rec.getName() + " [local_id="
											+ rec.getLocalId() + "]"
											+ " [remote_id="
											+ rec.getRemoteId() + "]" + "["
											+ rec.getLastTStamp() + "]"
											+ " [" + rec.getLastMUTStamp() + "]");
						this.dispatcher.incMsgRecDisc();
					}
					if ((r & 0x200) != 0)
						this.sender.requestFlush();
					return true;
				default:
					break;
			} // end switch
		}

				if (this.mkv.isLogLevelOrTraced(10, rec)) {
					if (snapshot)
						this.log.add(100, "PSH::Supply    SNP "+ (prefetch ? "  [PREFETCH]" : "")+"      --> "
								+ this.remoteComponent
								+ " " + rec.getName()
								+ " [local_id=" + rec.getLocalId() + "]"
								+ " [remote_id=" + rec.getRemoteId()+ "]"
								+ "[" + rec.getLastTStamp() + "]"
								+ " [" + rec.getLastMUTStamp() + "]");
					else
						this.log.add(100, "PSH::Supply    OUT "+ (prefetch ? "  [PREFETCH]" : "")+"      --> "
								+ this.remoteComponent
								+ " " + rec.getName()
								+ " [local_id=" + rec.getLocalId() + "]"
								+ " [remote_id=" + rec.getRemoteId()+ "]"
								+ "[" + rec.getLastTStamp() + "]"
								+ " [" + rec.getLastMUTStamp() + "]");

					if (rec.isQueueRecord()) {
						MkvType t = rec.getMkvType();
						MkvSupply supply = rec.getSupply();
						if (supply != null) {
							String recName = "<null>";
							int action = 0;
							int status = 0;
							int seqNo = 0;
							int ackFlag = 0;
							String changedMask = null;

							// For queue records the _Id value is split on char code 29. The text
							// before the first separator is logged as the record name, and the
							// text from the second separator onward is decoded as the changed
							// mask.
							int idx = t.getFieldIndex("_Id");
							if (supply.isSet(idx)) {
								String id = supply.getString(idx);
								int ch = id.indexOf(29);
								if (ch != -1) {
									recName = id.substring(0, ch);
	
									ch = id.indexOf(29,
											ch + 1);
									if (ch != -1) {
										changedMask = id.substring(ch);
									}
								} else {
									recName = id;
								}
							}
	
							idx = t.getFieldIndex("_Action");
							if (supply.isSet(idx)) {
								action = supply.getInt(idx);
							}
	
							idx = t.getFieldIndex("_Status");
							if (supply.isSet(idx)) {
								status = supply.getInt(idx);
							}
	
							idx = t.getFieldIndex("_SeqNo");
							if (supply.isSet(idx)) {
								seqNo = supply.getInt(idx);
							}
	
							idx = t.getFieldIndex("_AckFlag");
							if (supply.isSet(idx)) {
								ackFlag = supply.getInt(idx);
							}
	
							if (this.mkv.isLogEnabled(10)) {
								String changedMaskString = null;
	
								if (changedMask != null) {
	
									byte[] decoded = StringCodec
											.decode(changedMask);
	
									changedMaskString = BitMaskUtil.bytesToBinaryString(decoded);
	
								}
	
								this.log.add(10,
										"PSH::Supply    OUT  [MQ:" + rec.getName()
												+ "] [" + recName + "]["
												+ MkvMQAction.get(action) + "]["
												+ MkvMQStatus.get(status) + "]["
												+ seqNo + "][" + ackFlag + "]["
												+ changedMaskString + "]");
							}
						}
					}
				}

				byte snap = (byte) 0;
				this.mkv.getCopyFromPool().recordSupply(
						BitMaskUtil.cardinality(tmask), snapshot);
				if (snapshot) {
					snap = (byte) 1;
					this.dispatcher.incMsgRecSnpSent();
				}
				try {
					// The last argument is true only when BIT_TWO is set in flags.
					connection.sendRecord(rec, tmask, mask, snap, this.hasLookupIds && !viaRecordset ? rec
							.getLocalId() : 0, remoteComponent, path, null,
							errchanged, prefetch, filter,
							2 == (flags & BIT_TWO));
					platform.recordFlushCandidate(this);
				} catch (MkvException e) {
					if (this.mkv.isLogLevelOrTraced(100, rec))
						this.log.add(100,
							"PSH::Supply    ERR" + " --> "
							+ this.remoteComponent + " " + rec.getName()
							+ " [local_id=" + rec.getLocalId() + "]"
							+ " [remote_id=" + rec.getRemoteId()+ "]", e);
					throw e;
				}
			} finally {
				IntArrayPool.release(tmask);
			}
		return true;
	}

	final boolean supplyRecordset(final AsciiBuffer obj,
			final BinaryReader message, final int[] mask, final byte objtype,
			final byte snapshot, final int tstamp, final byte errcode,
			final AsciiBuffer errstr, final int checksum,
			final byte tunneledtype, final int obj_id, final double muts,
			final String path, final int[] acceptedMask, MkvRecord rec) throws IOException, MkvException {
		if (this.mkv.isLogLevelOrTraced(10, rec))
			this.log.add(100, "PSH::Supply    SNP [RECORDSET]"
					+ "      --> " + this.remoteComponent + " "
					+ obj.toString() + " [local_id=" + obj_id + "]"
					+ " [remote_id=" + obj_id + "]" + "[" + tstamp + "]"
					+ " [" + muts + "]");

		this.mkv.getCopyFromPool().recordSupply(
				BitMaskUtil.cardinality(mask), true);
		// The recordset is always sent with snapshot value 1.
		this.dispatcher.incMsgRecSnpSent();
		this.connection.sendRecordUpdate(obj.toString(), new MkvDataOutput(
				message, mkv.supportsUnicode()), mask, objtype, (byte) 1, errcode, errstr,
				tunneledtype, obj_id, path, acceptedMask, rec, false, filter,
				2 == (flags & BIT_TWO));
		platform.recordFlushCandidate(this);
		return true;
	}

	final boolean supplyRecordsetBuffered(final AsciiBuffer obj,
			final SupplyCache supply, final int[] mask, final byte objtype,
			final byte snapshot, final int tstamp, final byte errcode,
			final AsciiBuffer errstr, final int checksum,
			final byte tunneledtype, final int obj_id, final double muts,
			final String path, final int[] acceptedMask, MkvRecord rec)
			throws IOException, MkvException {
		String name = obj.toString();
		if (this.mkv.isLogLevelOrTraced(10, rec))
			this.log.add(100, "PSH::Supply    SNP [RECORDSET]"
					+ "      --> " + this.remoteComponent + " " + name
					+ " [local_id=" + obj_id + "]" + " [remote_id=" + obj_id
					+ "]" + "[" + tstamp + "]" + " [" + muts + "]");

		this.mkv.getCopyFromPool().recordSupply(
				BitMaskUtil.cardinality(mask), true);
		this.dispatcher.incMsgRecSnpSent();
		// The buffer is borrowed from the connection manager and returned in the finally block,
		// even if the send fails.
		final MkvDataOutput obuf = this.mkv.getConnectionManager().acquireBuffer();
		try {
			// Data read from the cache is capped at the space the connection reports for this
			// name, mask and error text.
			supply.readFrom(obuf, mask, this.connection.availableSpace(name,
					mask, errstr.toString()));
			connection.sendRecordUpdate(obj.toString(), obuf, mask, objtype,
					(byte) 1, errcode, errstr, tunneledtype, obj_id, path, acceptedMask, rec, false, filter,
					2 == (flags & BIT_TWO));
		} finally {
			this.mkv.getConnectionManager().releaseBuffer(obuf);
		}
		platform.recordFlushCandidate(this);
		return true;
	}

	final void supplyChainUpdate(final MkvChain chain,
			final MkvDataOutput supply_message, final int[] mask,
			final byte snap, final byte errcode, final AsciiBuffer errstr,
			final String path, final int[] acceptedMask) throws IOException {
		// Chain updates go only to connections that hold a subscription for the chain.
		if (!subscribeManager.hasChainSubscription(this, chain))
			return;
		if (this.mkv.isLogLevelOrTraced(10, chain))
			this.log.add(100, "PSH::Supply    "
					+ (snap != 0 ? "SNP" : "OUT") + "       --> "
					+ this.remoteComponent + " " + chain.getName()
					+ " [local_id=" + chain.getLocalId() + "]"
					+ " [remote_id=" + chain.getRemoteId()+ "]");

		connection.sendRecordUpdate(this.hasLookupIds ? null : chain.getName(),
				supply_message, mask, (byte) 0, snap, errcode, errstr, (byte) 0, this.hasLookupIds ? chain
						.getLocalId() : 0, path, acceptedMask, null, false, connection.directSender,
				2 == (flags & BIT_TWO));
		platform.recordFlushCandidate(this);
	}

	final void supplyChain(final MkvChain chain, final boolean snapshot,
		final CharSequence path, int[] dtPrefetchMask, final MkvRecordListener dummyChainRecordPrefetchListener) throws IOException {
		if (!subscribeManager.hasChainSubscription(this, chain))
			return;
		final String pathStr = path != null ? path.toString() : null;
		
		int snap = 1;

		final MkvDataOutput supply_message = new MkvDataOutput(this.mkv);
		// A single per-thread holder is reused, so every prefetched record in this call shares one
		// start time.
		final TimestampHolder now = TimestampHolder.acquire();

		// Locks are taken publishManager, then subscribeManager, then chain. Any other path that
		// holds more than one of these must use the same order, or the threads can deadlock.
		synchronized (this.publishManager) {
			synchronized (this.subscribeManager) {
				synchronized (chain) {
					int sz = chain.size(), i = 0;
					while (i < sz) { // there are still records to send
						supply_message.reset();
						// A batch holds at most 1024 entries and about 30000 characters, counting
						// each name plus 16 bytes of overhead. With 20-character names each entry
						// costs 36, so 833 fit with 12 to spare; the 834th drives the budget below
						// zero and the loop stops before counting it.
						int max_supply_len = 30000;
						int top = i;
						for (int k = i; k < i
								+ 1024
								&& k < sz; k++) {
							String rec = (String) chain.get(k);
							// A null entry still takes a slot in the batch, but its mask bit stays
							// clear and nothing is written for it.
							if (rec != null) {
								// leave some spare space for data overhead
								max_supply_len -= rec.length() + 4 * 4;
								if (max_supply_len <= 0)
									break;
							}
							top++;
						}
						final int[] mask = BitMaskUtil
								.createMask(top - i);
						StringBuilder listOfRecords = new StringBuilder();
						for (int k = i; k < top; k++) {
							String rec = (String) chain.get(k);
							if (rec != null) {
								if (dtPrefetchMask != null){
								// When prefetch is requested, each named record is subscribed with
								// the prefetch mask and supplied right away with the path.
								// subscribeRecord receives a pooled copy of the mask, not
								// dtPrefetchMask itself.
								final MkvRecord recObj = mkv.getPublishManager().getMkvRecord(rec);
									if (recObj != null) {
										if (this.log != null && this.mkv.isLevelEnabled(90))
										this.log.add(90, "PSH::Subscribe IN "
												+ " [PREFETCH]"
												+ " <-- "
												+ this.remoteComponent
												+ " " + rec
												+ " [local_id=" + recObj.getLocalId() + "]"
												+ " [remote_id=" + recObj.getRemoteId()+ "] "
												+ " [prefetchMask="+BitMaskUtil.toBinaryString(dtPrefetchMask)+"] "
												+ (path != null ? " [path=" + path + "]":"" )
												+ " [mask="+BitMaskUtil.toBinaryString(mask)+"]");
										subscribeManager.addRecordSubscription(this, recObj, dtPrefetchMask);
										int[] fMaskOriginal =
											IntArrayPool.getCopy(dtPrefetchMask.length);
										BitMaskUtil
											.orAssign(dtPrefetchMask, fMaskOriginal);
										subscribeManager.subscribeRecord(recObj, fMaskOriginal, this.buffer, false);
										IntArrayPool.release(fMaskOriginal);

										// The dummy listener's fields are unsubscribed so that the
										// prefetch subscription is the only one left on those
										// fields.
										if (dummyChainRecordPrefetchListener != null){
											fMaskOriginal =
												IntArrayPool.getCopy(dtPrefetchMask.length);
											BitMaskUtil
												.orAssign(dtPrefetchMask, fMaskOriginal);
											subscribeManager.unsubscribeRecordFields(recObj, fMaskOriginal, dummyChainRecordPrefetchListener, false);
											IntArrayPool.release(fMaskOriginal);
										}
										try {
											this.supplyRecordWithPath(recObj, path, dtPrefetchMask, now);
										} catch (IOException e) {
											onConnectionBroken(e);
										} catch (MkvException e) {
											e.printStackTrace(System.err);
										}
									}
								}
								if (this.mkv.isLogLevelOrTraced(-1, chain))
									listOfRecords.append(rec).append(",");
								// Bit positions are relative to the start of the current batch.
								BitMaskUtil.setBit(mask, k - i);
								// The length includes the terminator written by writeCString.
								supply_message.writeInt(rec.length() + 1);
								supply_message.writeCString(rec);
							}
						}
						if (this.mkv.isLogLevelOrTraced(10, chain))
							this.log.add(100, "PSH::Supply "
										+ "   "
										+ (snapshot ? "SNP" : "OUT")
										+ "       --> "
										+ this.remoteComponent
										+ " " + chain.getName()
										+ " [local_id=" + chain.getLocalId() + "]"
										+ " [remote_id=" + chain.getRemoteId()+ "]"
										+ (dtPrefetchMask != null ? "  [prefetchMask="+BitMaskUtil.toBinaryString(dtPrefetchMask)+"]":""));
						// snap is 1 for the first batch and 2 for middle batches. The final batch
						// of a multi-batch chain is sent as 255 when not routing or the chain is
						// idle, and that replaces the separate idle message.
						if (top >= sz && snap > 1
								&& (!this.mkv.isRouting() || chain
										.isIdle()))
							snap = 255;
						connection.sendRecordUpdate(
								this.hasLookupIds ? null : chain.getName(),
								supply_message, mask, (byte) 0, (byte) snap,
								chain.getErrorCode(), chain.getErrorText(),
								(byte) 0, this.hasLookupIds ? chain
										.getLocalId() : 0, pathStr, null,
								null, (dtPrefetchMask != null)/*isPrefetch*/, connection.directSender, false);
						
						if (this.mkv.isLogLevelOrTraced(-1, chain))
							this.log.add(
									"PSH::SUP " + chain.getName()
									+ " --> " + this.remoteComponent
									+ " snap[" + snap
									+ "] listObjs[" + listOfRecords
									+ "]");
						i = top;

						if (snap == 1)
							snap++;
						IntArrayPool.release(mask);
					}

					// A separate idle message follows only if no batch carried 255. That covers a
					// single-batch chain, an empty chain, or a routing chain that was busy and
					// then became idle.
					if (snap != 255
							&& (!this.mkv.isRouting() || chain.isIdle())) {
						supply_message.reset();
						supply_message.writeInt(0);
						// supply the Idle
						final int[] mask = BitMaskUtil
								.createMask(1);
						// The snapshot flag is -1 after a non-empty chain and 0 for an empty one.
						final byte snapshotFlag = (sz != 0 ? (byte) -1 : (byte) 0);
						if (this.mkv.isLogLevelOrTraced(10,
								chain))
							this.log.add(100,
									"PSH::Supply "
											+ "   IDL"
											+ "       --> "
											+ this.remoteComponent
											+ " " + chain.getName()
											+ " [local_id=" + chain.getLocalId() + "]"
											+ " [remote_id=" + chain.getRemoteId()+ "]"
											+ (dtPrefetchMask != null ? "  [prefetchMask="+BitMaskUtil.toBinaryString(dtPrefetchMask)+"]":"")
											+ "[snapshot=" + snapshotFlag
											+ "]");
						connection.sendRecordUpdate(
								this.hasLookupIds ? null : chain.getName(),
								supply_message, mask, (byte) 0, snapshotFlag,
								(byte) 0, "", (byte) 0, this.hasLookupIds ? chain
										.getLocalId() : 0,
										pathStr, null, null, (dtPrefetchMask != null), filter, false);
						IntArrayPool.release(mask);
					}
				}
			}
		}
		platform.recordFlushCandidate(this);
	}

	final void supplyChainAction(final MkvChain chain, final String record,
			final int pos, final int action) throws IOException {

		if (!subscribeManager.hasChainSubscription(this, chain))
			return;

		if (this.log != null && this.mkv.isLevelEnabled(10)) {
			// Actions 0 to 3 are logged as remove, insert, append and reset.
			switch (action) {
			case 0:
				this.log.add(10, "CHAIN::Remove [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"]" + "\t[" + pos + "] --> " + this.remoteComponent);
				break;
			case 1:
				this.log.add(10, "CHAIN::Insert [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"]" + "\t[" + pos + "] --> " + this.remoteComponent);
				break;
			case 2:
				this.log.add(10, "CHAIN::Append [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"]" + "\t[" + pos + "] --> " + this.remoteComponent);
				break;
			case 3:
				this.log.add(10, "CHAIN::Reset [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"] --> " + this.remoteComponent);
				break;
			default:
				this.log.add(10, "CHAIN::ERROR [UNKNOWN ACTION] [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"] --> " + this.remoteComponent);
				break;
			}

		}
		connection.sendChainRequest(this.hasLookupIds ? null : chain.getName(),
				record, pos, (byte) action, this.hasLookupIds ? chain
						.getLocalId() : 0);
		platform.recordFlushCandidate(this);
	}

	final void supplyFunctionRequest(final FunctionCall fcreq,
			final MkvSupply sup) throws IOException, MkvException {
		final MkvFunction function = fcreq.getFunction();
		final String originator = function.getOrig();
		final String extendedInfo = fcreq.callerInfo != null ? fcreq.callerInfo
				.toString() : "";
		if (this.log != null && this.mkv.isLevelEnabled(50))
			this.log.add(50,
					"PSH::Func      OUT"
					+ " [REQ]"
					+ " --> " + this.remoteComponent
					+ " fcID [-1]" + " fcName ["
					+ function.getName()+ "]"
					+ " fcobj_local_id [" + fcreq.getFunction().getLocalId() + "]"
					+ " fcobj_remote_id [" + fcreq.getFunction().getRemoteId()+ "]"
					+ " fcOwner [" + originator+ "]" 
					+ " fcSender [" + fcreq.getPath()+ "]"
					+ " fcSenderID [" + fcreq.getId()+ "]"
					+ " fcCallerInfo [" + extendedInfo + "]");

		connection.sendFunction(fcreq, sup);
		platform.recordFlushCandidate(this);
	}

	interface ConnectionListener {

		void onResult(int res, int what);

		RecordFilter createFilter(boolean snap, boolean c, int what, int u);

		void reset();

	}
	/**
	 * This holder is per thread and reused; it must not be kept or shared across threads.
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
			// Each acquire clears the start time, so a holder gotten earlier on the same thread
			// loses its time.
			res.startTime = 0;
			return res;
		}
		
		private TimestampHolder() {
			this.startTime = 0L;
		}
		
		private long startTime;
		
		long getStartTime() {
			// The clock is read lazily on first use, and that value is kept until the next
			// acquire.
			if (startTime == 0L) {
				startTime = System.currentTimeMillis();
			}
			return startTime;
		}
		
	}

}
