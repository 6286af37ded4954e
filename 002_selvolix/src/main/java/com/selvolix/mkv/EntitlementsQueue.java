/*
 * First-in first-out queue of QueueItem entries, each pairing a request with one of three listener
 * kinds and the local time of the push. It holds no lock of its own.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvEntitlementListEvalListener;
import com.selvolix.mkv.events.MkvEntitlementRequestEvalListener;
import com.selvolix.mkv.events.MkvEntitlementsQueryExecuteListener;
import com.selvolix.utils.MkvDate;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queues entitlement requests together with their listeners.
 */
class EntitlementsQueue {
	
	private Queue queue = new LinkedList();
	
	MkvEntitlementRequest frontRequest() {
		final Object o = queue.peek();
		// Returns null on an empty queue instead of throwing.
		return o != null ? ((QueueItem)o).request : null;
	}
	
	QueueItem front() {
		return (QueueItem)queue.peek();
	}
	
	void push(MkvEntitlementRequest request, MkvEntitlementRequestEvalListener lner) {
		queue.add(new QueueItem(request, lner, MkvDate.getLocaltime()));
	}
	
	void push(MkvEntitlementRequest request, MkvEntitlementsQueryExecuteListener qlner) {
		queue.add(new QueueItem(request, qlner, MkvDate.getLocaltime()));
	}

	void push(MkvEntitlementRequest request, MkvEntitlementListEvalListener llner) {
		queue.add(new QueueItem(request, llner, MkvDate.getLocaltime()));
	}

	void pop() {
		// Unlike the peeks, removing from an empty queue throws NoSuchElementException.
		queue.remove();
	}

    int size() {
        return queue.size();
    }
}
