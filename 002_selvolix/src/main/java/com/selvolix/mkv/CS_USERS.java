/*
 * Mirrors a users table feed in a map keyed by Integer user ID. update applies clear, add, rewrite
 * and delete actions decoded from record bytes, and reports the idle action to the register idle
 * waiter. Lookups lock the map and return single entries or copies. A failed record is printed and
 * otherwise ignored.
 */
package com.selvolix.mkv;

import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.table.MkvTableListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CS_USERS implements MkvTableListener {

	private HashMap users = new HashMap();

	private final Mkv mkv;

	CS_USERS(Mkv mkv) {
		this.mkv = mkv;
	}

	MkvUser getUser(int id) {
		synchronized (users) {
			return (MkvUser) users.get(id);
		}
	}

	MkvUser getUser(String name) {
		synchronized (users) {
			// Linear scan, where the first user in map order with an equal name is returned.
			for (Iterator it = users.entrySet().iterator(); it.hasNext();) {
				MkvUser tmp = (MkvUser) ((Map.Entry) it.next()).getValue();
				if (name.equals(tmp.getName()))
					return tmp;
			}
		}
		return null;
	}

	Collection mapIds2Users(Collection ids) {
		HashMap p;
		synchronized (users) {
			p = new HashMap(users);
		}

		// Works on a copy, so the returned values reflect the map at the time of the call;
		// non-Integer ids match nothing.
		p.keySet().retainAll(ids);
		return p.values();
	}

	Collection getUsers() {
		synchronized (users) {
			// Returns the values view of a fresh copy, detached from later updates.
			return new HashMap(users).values();
		}
	}

	public void update(int action, int isdwl, byte[] sdata) {
		// clear
		if (action == MkvTableManager.KIL) {
			synchronized (users) {
				users.clear();
			}
			return;
		}

		// idle
		if (action == MkvTableManager.IDL) {
			mkv.getRegisterIdleWaiter().onUsersIdleReceived();
			return;
		}

		try {
			MkvDBRecordReader rec = new MkvDBRecordReader(sdata);
			MkvUser user = new MkvUser(rec, mkv);

			switch (action) {
			case MkvTableManager.ADD: // add
				Integer key = user.getID();
				synchronized (users) {
					// An ADD for an ID already present is ignored, while RWT overwrites it.
					if (users.containsKey(key))
						return;
					users.put(key, user);
				}
				return;
			case MkvTableManager.RWT: // update
				synchronized (users) {
					users.put(user.getID(), user);
				}
				return;
			case MkvTableManager.DEL: // delete
				synchronized (users) {
					users.remove(Integer.valueOf(user.getID()));
				}
				return;
			default:
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void updatereq(int action, byte[] sdata) {

	}

	public void request(String from, int flowType) {

	}

	public void flush(String msg) {

	}
}
