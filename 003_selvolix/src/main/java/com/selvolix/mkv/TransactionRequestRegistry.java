package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.utils.SetMultiMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Tracks outstanding requests per record. Only createRequest also indexes by id, so
 * removeRequest(int) finds only those requests.
 */
class TransactionRequestRegistry {
    private final Mkv mkv;
    private final HashSet recordRequests = new HashSet();
    private final HashMap requestsById = new HashMap();
    private final SetMultiMap requestsByRecord = new SetMultiMap();
    private int lastId = 0;

    TransactionRequestRegistry(Mkv mkv) {
        this.mkv = mkv;
    }
    
    synchronized TransactionRequest createRequest(MkvRecord rec, String path, MkvSupply sup, MkvCallerInfoImpl info,
    		MkvTransactionCallListener lner) {
        // createRequest and newRequest share lastId, so their ids stay distinct until the int
        // wraps to negative.
        ++lastId;
        TransactionRequest treq = new TransactionRequest(rec, path, lastId, null, sup, info,
        		lner, mkv.timeStamp.get());
        requestsById.put(new Integer(lastId), treq);
        requestsByRecord.add(rec, treq);
        return treq;
    }

    synchronized TransactionRequest removeRequest(int id) {
        TransactionRequest res;

        res = (TransactionRequest)requestsById.remove(new Integer(id));
        if(res != null)
            requestsByRecord.remove(res.record, res);
        return res;
    }

    synchronized TransactionRequest addRequest(MkvRecord rec, String path, int id, String remote, MkvSupply sup, MkvCallerInfoImpl info) {
        // The id comes from the caller, not from lastId, and is not put in requestsById.
        TransactionRequest treq = new TransactionRequest(rec, path, id, remote, sup, info, null, 0);
        requestsByRecord.add(rec, treq);
        return treq;        
    }
    
	synchronized TransactionRequest createDefaultRequest(MkvRecord rec,
			MkvSupply sup, MkvTransactionCallListener lner) {
        // uses the default path from the properties
        return newRequest(rec, mkv.getProperties().defaultPath, sup, null, lner);
	}
	
	synchronized TransactionRequest newRequest(MkvRecord rec, String path, MkvSupply sup, MkvCallerInfoImpl info,
			MkvTransactionCallListener lner) {
        ++lastId;
        TransactionRequest treq = new TransactionRequest(rec, path, lastId, null, sup, info, lner, 0);
        requestsByRecord.add(rec, treq);
        return treq;
	}
	
    /**
     * Remove an outstanding request. This method will remove a request that was previously created by
     * a call to either createDefaultRequest, newRequest, or createRequest, or by a call to
     * the addRequest method of this class.
     * @return true if the request was removed or false if the request had already been removed.
     */
    synchronized boolean removeRequestObject(TransactionRequest treq) {
        // Only the per-record index is touched. An id entry made by createRequest stays in
        // requestsById.
        if(requestsByRecord.remove(treq.record, treq))
            return true;
        else
            return false;
    }

    /**
     * Removes all outstanding requests created by a call to either createDefaultRequest, newRequest,
     * or createRequest, or by a call to the addRequest method of this class for the given record
     */
    synchronized void cancelRequestsFor(MkvRecord rec) {
        Object[] toremove = requestsByRecord.removeAllValues(rec);
        // null means the record had no outstanding requests.
        if(toremove == null)
            return;

        // Id entries are removed only for records that are not local.
        if(!rec.isLocal())
            for(int i = toremove.length-1; i >= 0; i--)
                requestsById.remove(new Integer(((TransactionRequest)toremove[i]).requestId));
        Arrays.fill(toremove, null);
    }
}
