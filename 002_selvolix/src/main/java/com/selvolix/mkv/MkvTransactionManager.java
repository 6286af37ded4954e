/*
 * Keeps track of open transaction calls. calls indexes every open call, incoming or outgoing, by
 * its record. outgoing also maps each outgoing call's id to the call, so a reply can be matched by
 * id. Every method is synchronized on the manager, so the counter and the collections change
 * together.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.utils.IndexedArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

class MkvTransactionManager {


  private final Mkv mkv;

  private final HashSet incoming = new HashSet();

  private final HashMap outgoing = new HashMap();

  private final IndexedArray calls = new IndexedArray();

  /**
   * addOut and addInLocal share this counter, so their ids come from one sequence starting at 1.
   */
  private int counter = 0;


  MkvTransactionManager (Mkv mkv) {
    this.mkv = mkv;
  }

  synchronized MkvTransactionCallEvent_Impl addOut (MkvRecord rec, String path, MkvSupply sup, MkvTransactionCallListener lner) {
    counter += 1;
    // Only outgoing calls get a timestamp from supplyTimeStamp. Incoming calls use 0.
    MkvTransactionCallEvent_Impl treq = new MkvTransactionCallEvent_Impl(rec, path, counter, null, sup, lner, mkv.supplyTimeStamp.get());
    outgoing.put(new Integer(counter), treq);
    calls.add_unique(rec, treq);
    return treq;
  }

  /**
   * Returns null for an unknown id. A call removed here is also deleted from calls, so a later
   * removeIn on it returns false.
   */
  synchronized MkvTransactionCallEvent_Impl removeOut (int id) {
    MkvTransactionCallEvent_Impl res = (MkvTransactionCallEvent_Impl) outgoing.remove(new Integer(id));
    if (res != null) {
      calls.delete(res.rec, res);
    }
    return res;
  }

  synchronized MkvTransactionCallEvent_Impl addIn (MkvRecord rec, String path, int id, String remote, MkvSupply sup) {
    MkvTransactionCallEvent_Impl treq = new MkvTransactionCallEvent_Impl(rec, path, id, remote, sup, null, 0);
    calls.add_unique(rec, treq);
    return treq;
  }

  synchronized MkvTransactionCallEvent_Impl addInLocal (MkvRecord rec, MkvSupply sup, MkvTransactionCallListener lner) {
    counter += 1;
    // A local call uses the component name as its path and gets a fresh counter id, but it is
    // never entered in outgoing.
    MkvTransactionCallEvent_Impl treq = new MkvTransactionCallEvent_Impl(rec, mkv.getProperties().component_name, counter, null, sup, lner, 0);
    calls.add_unique(rec, treq);
    return treq;
  }

  synchronized boolean removeIn (MkvTransactionCallEvent_Impl treq) {
    if (calls.delete(treq.rec, treq)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Drops every call attached to the record. For a record that is not local, it also removes their
   * ids from outgoing. The events are then no longer in calls, so their setResult throws.
   */
  synchronized void removeRecord (MkvRecord rec) {
    Object[] toremove = calls.removeKey(rec);
    if (toremove == null) {
      return;
    }
    if (!rec.isLocal()) {
      for (int i = toremove.length - 1; i >= 0; i--) {
        outgoing.remove(new Integer(((MkvTransactionCallEvent_Impl) toremove[i]).id));
      }
    }
    Arrays.fill(toremove,null);
  }

}
