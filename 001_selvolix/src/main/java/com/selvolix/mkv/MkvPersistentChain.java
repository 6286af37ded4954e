package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * MkvPersistentChain implements an event handler on Publish and Subscribe of
 * Chains. It is possible to create a persistent subscription to Chains, i.e., a
 * subscription which survives to the unpublishing of the chain.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPersistentChain {

	private final MkvPublishManager pm;

	/**
	 * Adds and removes records in recset as the chain changes.
	 */
	private final chainHandler ch_lner = new chainHandler();
	private final MkvChainListener user_lner;

	private final String chain_name;

	private final MkvPersistentRecordSet recset;

	private final MkvPublishListener p_lner = new publishEventHandler();

	private MkvChain chain;

	/**
	 * Guarded by this; callbacks check it so a close during a callback still clears the
	 * subscription.
	 */
	private boolean closed = false;
	/**
	 * Set when the chain appears during a download. Subscription then waits for onPublishIdle.
	 */
	private boolean wait_idle = false;

	/**
	 * Creates a new PersistentChain and subscribes to all the fields of the
	 * records inside.
	 * 
	 * @param mkv
	 * @param name
	 *            Name of the chain
	 * @param clner
	 *            ChainListener
	 * @param lner
	 *            RecordListener to be attached to all the records inside chain
	 * @throws RuntimeException
	 */
	MkvPersistentChain(Mkv mkv, String name, MkvChainListener clner, MkvRecordListener lner) {
		if (name == null || clner == null || lner == null)
			throw new NullPointerException();
		recset = new MkvPersistentRecordSet(mkv, lner);
		user_lner = clner;
		chain_name = name;
		pm = mkv.getPublishManager();
		// The listener is registered before the lookup, so a chain published after the lookup
		// still arrives through onPublish.
		pm.addPublishListener(p_lner);

		chain = pm.getMkvChain(name);
		if (chain != null) {
			subscribe();
		}

	}

	/**
	 * Creates a new PersistentChain and subscribes to all the fields of the
	 * records inside.
	 * 
	 * @param mkv
	 * @param name
	 *            Name of the chain
	 * @param clner
	 *            ChainListener
	 * @param lner
	 *            RecordListener to be attached to all the records inside chain
	 * @param fields
	 *            Array of the fields to be subscribed
	 * @throws RuntimeException
	 */
	MkvPersistentChain(Mkv mkv, String name, MkvChainListener clner, MkvRecordListener lner, String[] fields) {
		if (name == null || clner == null || lner == null)
			throw new NullPointerException();
		recset = new MkvPersistentRecordSet(mkv, lner, fields);
		user_lner = clner;
		chain_name = name;
		pm = mkv.getPublishManager();
		pm.addPublishListener(p_lner);

		chain = pm.getMkvChain(name);
		if (chain != null) {
			subscribe();
		}

	}

	/**
	 * Closes PersistentChain; it is not possible to use it anymore.
	 */
	public void close() {
		// The listener goes first so no new publish event resubscribes. A callback already running
		// sees closed and clears again.
		pm.removePublishListener(p_lner);
		synchronized (this) {
			closed = true;
		}
		recset.close();
		clear(true);
	}

	/**
	 * Subscribes to the specified fields in the chain of records
	 * 
	 * @param fields
	 *            Array of the fields to be subscribed
	 */
	public void subscribe(String[] fields) {
		recset.subscribe(fields);
	}

	protected class chainHandler implements MkvChainListener {

		int startpos = 0;

		public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action) {
			switch (action.intValue()) {
			// Actions handled here: DELETE removes, INSERT and APPEND add, RESET resets, SET adds
			// entries from startpos on, IDLE keeps only records still in the chain.
			case MkvChainAction.DELETE_code:
				// drop the record only if no other entry of the chain refers to it
				if (!chain.contains(record)) {
					recset.remove(record);
				}
				break;
			case MkvChainAction.INSERT_code:
			case MkvChainAction.APPEND_code:
				recset.add(record);
				break;
			case MkvChainAction.RESET_code:
				recset.clear();
				startpos = 0;
				break;
			case MkvChainAction.SET_code:
				subscribeAllRecords(startpos);
				// The next SET adds only entries appended after this point.
				startpos = chain.size();
				break;
			case MkvChainAction.IDLE_code:
				recset.retainAll(chain);
				break;
			default:
				break;
			}
			check_asynch_close();
		}
	}

	private void check_asynch_close() {
		synchronized (this) {
			if (!closed) {
				return;
			}
		}
		clear(true);
	}

	private void subscribe() {

		// After a resubscribe the first SET adds every entry again.
		ch_lner.startpos = 0;

		try {
			if (chain != null) {
				// The user listener goes first. If the chain listener then fails, the user
				// listener is removed, so either both or neither stay subscribed.
				chain.subscribe(user_lner);
			}
		} catch (MkvException e) {
			// Failures are logged; chain stays set but unsubscribed until the next publish.
			if (chain.mkv.checkLog(100))
				chain.mkv.log.add(100, "PSH::ERROR Subscribe failed on chain " + chain_name + ": " + e);
			return;
		}

		try {
			if (chain != null) {
				chain.subscribe(ch_lner);
			}
		} catch (MkvException e) {
			try {
				if (chain != null) {
					chain.unsubscribe(user_lner);
				}
			} catch (MkvException ee) {

			}
			return;
		}
	}

	private void unsubscribe(boolean clearRecset) {
		try {
			if (chain != null) {
				// Errors are ignored so both unsubscribes and the record set clear always run.
				chain.unsubscribe(ch_lner);
			}
		} catch (MkvException e) {

		}

		try {
			if (chain != null) {
				chain.unsubscribe(user_lner);
			}
		} catch (MkvException e) {

		}

		if (clearRecset) {
			recset.clear();
		}
	}

	private void clear(boolean clearRecSet) {
		unsubscribe(clearRecSet);
		wait_idle = false;
		chain = null;
	}

	private void subscribeAllRecords(int startpos) {
		if (chain != null) {
			int size = chain.size();
			for (int i = startpos; i < size; i++) {
				recset.add((String) chain.get(i));
			}
		}
	}

	protected class publishEventHandler implements MkvPublishListener {

		public void onPublish(MkvObject object, boolean start, boolean dwl) {
			if (object.getMkvObjectType() != MkvObjectType.CHAIN || !object.getName().equals(chain_name))
				return;
			if (!start) {
				// When dwl is true the record set is kept across the unpublish; otherwise it is
				// cleared.
				clear(!dwl);
			} else {
				chain = (MkvChain) object;
				if (dwl) {
					wait_idle = true;
				} else {
					subscribe();
				}
			}
			check_asynch_close();
		}

		public void onPublishIdle(String component, boolean start) {
			if (!start || !wait_idle) {
				return;
			}
			// Only the idle event from the component that published the chain starts the deferred
			// subscription.
			if (chain != null && chain.getFrom().equals(component)) {
				wait_idle = false;
				subscribe();
			}
			check_asynch_close();
		}

		public void onSubscribe(MkvObject record) {

		}
	}
}
