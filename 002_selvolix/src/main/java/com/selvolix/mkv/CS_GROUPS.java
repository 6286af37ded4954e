/*
 * Mirrors a groups table feed in a map keyed by Integer group ID. update applies clear, add,
 * rewrite and delete actions from record bytes, and reports the idle action to the register idle
 * waiter. Readers lock the map briefly and get copies or single entries. Malformed records are
 * dropped silently.
 */
package com.selvolix.mkv;

import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.table.MkvTableListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CS_GROUPS implements MkvTableListener {

	private HashMap groups = new HashMap();

	private final Mkv mkv;

	CS_GROUPS(Mkv mkv) {
		this.mkv = mkv;
	}

	MkvGroup getGroup(int id) {
		synchronized (groups) {
			// id autoboxes to Integer, which matches the keys stored by update.
			return (MkvGroup) groups.get(id);
		}
	}

	MkvGroup getGroup(String name) {
		synchronized (groups) {
			// Linear scan by name, where the first match in map order wins; a null name throws
			// once any entry exists.
			for (Iterator it = groups.entrySet().iterator(); it.hasNext();) {
				MkvGroup tmp = (MkvGroup) ((Map.Entry) it.next()).getValue();
				if (name.equals(tmp.getName()))
					return tmp;
			}
		}
		return null;
	}

	Collection mapIds2Groups(Collection ids) {
		HashMap p;
		synchronized (groups) {
			// Filtering a copy taken under the lock keeps the live map unchanged. ids must hold
			// Integer values to match any key.
			p = new HashMap(groups);
		}

		p.keySet().retainAll(ids);
		return p.values();
	}

	Collection getGroups() {
		synchronized (groups) {
			return new ArrayList(groups.values());
		}
	}

	public void update(int action, int isdwl, byte[] sdata) {
		// clear
		if (action == MkvTableManager.KIL) {
			synchronized (groups) {
				groups.clear();
			}
			return;
		}

		// idle
		if (action == MkvTableManager.IDL) {
			mkv.getRegisterIdleWaiter().onGroupsIdleReceived();
			return;
		}

		try {
			MkvDBRecordReader rec = new MkvDBRecordReader(sdata);
			MkvGroup group = new MkvGroup(rec, mkv);

			switch (action) {
			case MkvTableManager.ADD: // add
				Integer key = group.getID();
				synchronized (groups) {
					// An existing ID is left as is on ADD, while RWT replaces the entry.
					if (groups.containsKey(key))
						return;
					groups.put(key, group);
				}
				return;
			case MkvTableManager.RWT: // update
				synchronized (groups) {
					groups.put(group.getID(), group);
				}
				return;
			case MkvTableManager.DEL: // delete
				synchronized (groups) {
					groups.remove(Integer.valueOf(group.getID()));
				}
				return;
			default:
				return;
			}
		} catch (Throwable e) {
			// malformed records are ignored
		}
	}

	public void updatereq(int action, byte[] sdata) {

	}

	public void request(String from, int flowType) {

	}

	public void flush(String msg) {

	}
}
