package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.utils.IndexedArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Manager of calls for both incoming and outgoing calls.
 * 
 */
class MkvFunctionCallManager 
{
	/**
	 * incoming holds calls awaiting a local reply. outgoing maps our ids to sent calls. calls
	 * indexes both by function so removeFunction can drop them together.
	 */
	private final HashSet incoming = new HashSet();
	private final HashMap outgoing = new HashMap();
	private final IndexedArray calls = new IndexedArray();
	
	private int counter = 0;
	
	private final Mkv mkv;
	MkvFunctionCallManager(Mkv mkv)
	{
		this.mkv = mkv;
	}
	
	synchronized MkvFunctionCallEvent_Impl addOut(MkvFunction fun, String path, MkvSupply args, MkvFunctionCallListener mfl) {
		// One counter serves outgoing and local incoming ids, so the first id is 1 and ids never
		// repeat between the two.
		++counter;
		MkvFunctionCallEvent_Impl fr = new MkvFunctionCallEvent_Impl(fun, path, counter, null, args, mfl, mkv.supplyTimeStamp.get());
		outgoing.put(new Integer(fr.id), fr);
		calls.add_unique(fun,fr);
		return fr;
	}
	
	synchronized MkvFunctionCallEvent_Impl removeOut(int id) {
		MkvFunctionCallEvent_Impl res = (MkvFunctionCallEvent_Impl)outgoing.remove(new Integer(id));
		if ( res != null )
			calls.delete(res.function, res);
		return res;
	}
	
	synchronized MkvFunctionCallEvent_Impl addIn(MkvFunction fun, String path, int net_id, String remote, MkvSupply args){		
		// Remote calls keep the sender's network id rather than a counter value.
		MkvFunctionCallEvent_Impl fr = new MkvFunctionCallEvent_Impl(fun, path, net_id, remote, args, null, 0);
		calls.add_unique(fun,fr);
		incoming.add(fr);
		return fr;
	}

	synchronized MkvFunctionCallEvent_Impl addInLocal (MkvFunction fun, MkvSupply args, MkvFunctionCallListener mfl) {
		++counter;
		MkvFunctionCallEvent_Impl fr = new MkvFunctionCallEvent_Impl(fun, mkv.getProperties().component_name, counter, null, args, mfl, 0);
		calls.add_unique(fun,fr);
		incoming.add(fr);
		return fr;
	}
	
	/**
	 * 
	 * @param fr
	 * @return true if was present and is removed now
	 */
	synchronized boolean removeIn(MkvFunctionCallEvent_Impl fr) {
		if (incoming.remove(fr)) {
			calls.delete(fr.function, fr);
			return true;
		}
		return false;
	}

	/**
     * 
     * @param fr
     * @param processing is the attribute to set
     * @return true if the call is present and its processing attribute was not already set to the given value
     */
    synchronized boolean findAndSwitchProcessingAttribute(MkvFunctionCallEvent_Impl fr, boolean processing) {
        // False covers both a missing call and one already in the requested state. Callers treat
        // either as not permitted.
        if (incoming.contains(fr)) {
            if (fr.processing != processing) {
                fr.processing = processing;
                return true;
            }
            return false;
        }
        return false;
        
    }
	
	/**
	 * Drops pending calls without notifying their listeners. Local functions own incoming calls,
	 * others own outgoing ones.
	 */
	synchronized void removeFunction(MkvFunction fun) {
		Object[] toremove = calls.removeKey(fun);
		if ( toremove == null ) return;
		
		if (fun.isLocal()) {
			for ( int i = toremove.length - 1 ; i >= 0 ; --i){
                incoming.remove(toremove[i]);
			}
		}
		else {
			for ( int i = toremove.length - 1 ; i >= 0 ; --i){
                final MkvFunctionCallEvent_Impl fr = (MkvFunctionCallEvent_Impl)toremove[i];
				outgoing.remove(new Integer(fr.id));
			}
		}
		Arrays.fill(toremove, null);
		/* helper to ensure gced even on non explicit null local variable gc implementation */
		toremove = null;
	}
}
