/*
 * Tracks pending function calls: outgoing calls in a map keyed by id, incoming remote and local
 * calls in a set, and an index from each function to its calls. Every add also records the call
 * under its function, so removePendingCalls can find all of a function's calls when it is
 * unpublished. Adds, removes and flag switches synchronize on the manager.
 * MkvFunctionCallEvent_Impl calls removeIn and findAndSwitchProcessingAttribute to claim a call
 * before answering it.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.utils.IndexedArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <code>FunctionCallManager</code>
 */
class MkvFunctionCallManager {
	private final Mkv mkv;

	// all incoming local callers
	private final HashSet incoming = new HashSet();

	// all outgoing pending callers
	private final HashMap outgoing = new HashMap();

	// map mkvfunction objects to fc events
	private final IndexedArray calls = new IndexedArray();

	/**
	 * Shared by addOut and addInLocal, so both draw ids from one sequence; it is incremented
	 * before use, so the first id is 1.
	 */
	private int counter = 0;

	MkvFunctionCallManager(Mkv mkv) {
		this.mkv = mkv;
	}

	synchronized MkvFunctionCallEvent_Impl addOut(MkvFunction fun, String path,
	        MkvSupply args, MkvFunctionCallListener mfl) {
		counter++;
		final MkvFunctionCallEvent_Impl fr = new MkvFunctionCallEvent_Impl(fun,
		        path, counter, null, args, mfl, mkv.supplyTimeStamp.get());
		// Keyed by id so removeOut can match a returning result to its call.
		outgoing.put(new Integer(fr.id), fr);
		calls.add_unique(fun, fr);
		
		return fr;
	}

	/**
	 * Returns null for an unknown id or a call that was already removed.
	 */
	synchronized MkvFunctionCallEvent_Impl removeOut(int id) {
		final MkvFunctionCallEvent_Impl res = (MkvFunctionCallEvent_Impl) outgoing
		        .remove(new Integer(id));
		if (res != null) {
			calls.delete(res.function, res);
		}
		return res;
	}

	synchronized MkvFunctionCallEvent_Impl addIn(MkvFunction fun, String path,
	        int net_id, String remote, MkvSupply args) {
		final MkvFunctionCallEvent_Impl fr = new MkvFunctionCallEvent_Impl(fun,
		        path, net_id, remote, args, null, 0);
		calls.add_unique(fun, fr);
		incoming.add(fr);
		return fr;
	}

	synchronized MkvFunctionCallEvent_Impl addInLocal(MkvFunction fun,
	        MkvSupply args, MkvFunctionCallListener mfl) {
		counter++;
		final MkvFunctionCallEvent_Impl fr = new MkvFunctionCallEvent_Impl(fun,
		        mkv.getProperties().component_name, counter, null, args, mfl, 0);
		calls.add_unique(fun, fr);
		incoming.add(fr);
		return fr;
	}

	/**
	 * Returns true only for the first removal of a call, which limits each call to one answer.
	 */
	synchronized boolean removeIn(MkvFunctionCallEvent_Impl fr) {
		if (incoming.remove(fr)) {
			calls.delete(fr.function, fr);
			return true;
		} else {
			return false;
		}
	}

	synchronized boolean findAndSwitchProcessingAttribute(
	        MkvFunctionCallEvent_Impl fr, boolean processing) {
		if (incoming.contains(fr)) {
			// Returns true only when the flag actually changes, so two attempts to set it to true
			// on the same call cannot both succeed.
			if (fr.processing != processing) {
				fr.processing = processing;
				return true;
			}
		}
		return false;
	}

	void removePendingCalls(String functionName) {

		// removes all pending function calls
		// get mkv function object
		MkvFunction function = mkv.getPublishManager().getMkvFunction(
		        functionName);

		if (function == null)
			return;

		// function can no longer be called
		synchronized (function) {
			function.setCallable(false);
		}

		// delete pending calls
		Set callsToRemove;
		synchronized (this) {
			// All calls of the function leave the index in one step under the manager lock. They
			// are then removed from incoming for a local function, or from outgoing by id
			// otherwise.
			callsToRemove = (Set) calls.removeKeyAsCollection(function);
			if (pendingCallsIn(callsToRemove)) {
				for (Iterator calls = callsToRemove.iterator(); calls.hasNext();) {
					MkvFunctionCallEvent_Impl call = (MkvFunctionCallEvent_Impl) calls
					        .next();
					if (function.isLocal())
						incoming.remove(call);
					else
						outgoing.remove(Integer.valueOf(call.getId()));
				}
			}
		}
		// Notifications run after the manager lock is released.
		if (pendingCallsIn(callsToRemove)) {
			for (Iterator calls = callsToRemove.iterator(); calls.hasNext();) {
				MkvFunctionCallEvent_Impl call = (MkvFunctionCallEvent_Impl) calls
				        .next();
				// for a local function only local callers are notified
				if (function.isLocal() && (!call.isLocal()))
					continue;

				if (mkv.log != null && mkv.checkLogLevel(50))
					mkv.log.add(50, "PSH::Func      IN  [RES] <-- "
					        + call.getPath() + " fcID [-1] fcName ["
					        + function.getName() + "] fcobj_local_id ["
					        + function.getLocal_id() + "] fcobj_remote_id ["
					        + function.getRemote_id() + "] fcOwner ["
					        + function.getOrig() + "] fcSender ["
					        + call.getPath() + "] fcSenderID [" + call.getId()
					        + "]");
				// Each remaining caller receives code -1 with an explanatory message; listener
				// exceptions are logged and do not stop the loop.
				try {
					call.dispatchResult(null, (byte) -1,
					        "received unpublish event before function call return",
					        mkv);
				} catch (Throwable t) {
					if (mkv.checkLog(100))
						mkv.log.add(100,
						        "PSH::ERROR Exception in user-defined listener",
						        t);
				}
			}
			callsToRemove.clear();
			callsToRemove = null;
		}
	}

	/**
	 * True when the index returned a set of calls for the function.
	 */
	private boolean pendingCallsIn(Set callsToRemove) {
		return callsToRemove != null;
	}
}
