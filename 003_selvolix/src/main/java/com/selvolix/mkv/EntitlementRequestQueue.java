/*
 * First-in first-out queue of pending entitlement requests. Each request is wrapped in a holder
 * together with its listener and the local time at which it was queued. Callers inspect the head
 * with the peek methods and remove it with dequeue.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvEntitlementListEvalListener;
import com.selvolix.mkv.events.MkvEntitlementRequestEvalListener;
import com.selvolix.mkv.events.MkvEntitlementsQueryExecuteListener;
import com.selvolix.utils.MkvDate;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queue of pending entitlement requests together with their listeners
 */
class EntitlementRequestQueue {
    private final Queue pending = new LinkedList();
    
    /**
     * Returns null on an empty queue instead of throwing.
     */
    MkvEntitlementRequest peekRequest() {
        Object o = pending.peek();
        return o != null ? ((EntitlementRequestHolder)o).request : null;
    }
    
    EntitlementRequestHolder peekEntry() {
        return (EntitlementRequestHolder)pending.peek();
    }
    
    void enqueue(MkvEntitlementRequest request, MkvEntitlementRequestEvalListener lner) {
        pending.add(new EntitlementRequestHolder(request, lner, MkvDate.getLocaltime()));
    }
    
    void enqueue(MkvEntitlementRequest request, MkvEntitlementsQueryExecuteListener qlner) {
        pending.add(new EntitlementRequestHolder(request, qlner, MkvDate.getLocaltime()));
    }
    
    void enqueue(MkvEntitlementRequest request, MkvEntitlementListEvalListener llner) {
        pending.add(new EntitlementRequestHolder(request, llner, MkvDate.getLocaltime()));
    }
   
    /**
     * Removes the head entry; on an empty queue LinkedList.remove throws NoSuchElementException.
     */
    void dequeue() {
        pending.remove();
    }
    
    int size() {
        return pending.size();
    }
}
