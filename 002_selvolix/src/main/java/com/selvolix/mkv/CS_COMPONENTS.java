/*
 * Mirrors a components table feed in a map keyed by name. update applies clear, idle, add, rewrite
 * and delete actions decoded from record bytes, and raises up or down component events through the
 * event dispatcher. The map is locked for each access, while events fire outside the lock. The
 * idle action notifies the register idle waiter without touching the map.
 */
package com.selvolix.mkv;

import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.table.MkvTableListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

class CS_COMPONENTS implements MkvTableListener {

	private HashMap components = new HashMap();

	private final Mkv mkv;

	CS_COMPONENTS(Mkv mkv) {
		this.mkv = mkv;
	}

	MkvComponent getComponent(String name) {
		synchronized (components) {
			return (MkvComponent) components.get(name);
		}
	}

	boolean isComponentDaemon(String name) {
		MkvComponent component;
		synchronized (components) {
			component = (MkvComponent) components.get(name);
		}
		if (component == null)
			return false;
		// Types DM, DS and CS count as daemons, and an unknown name gives false.
		return component.getType().equals("DM")
				|| component.getType().equals("DS")
				|| component.getType().equals("CS");
	}

	Collection getComponents() {
		synchronized (components) {
			return new ArrayList(components.values());
		}
	}

	public void update(int action, int isdwl, byte[] sdata) {
		// clear
		if (action == MkvTableManager.KIL) {
			synchronized (components) {
				components.clear();
			}
			return;
		}

		// idle
		if (action == MkvTableManager.IDL) {
			mkv.getRegisterIdleWaiter().onComponentsIdleReceived();
			return;
		}

		try {
			MkvDBRecordReader rec = new MkvDBRecordReader(sdata);
			MkvComponent comp = new MkvComponent(rec, mkv);

			switch (action) {
			// ADD has no return after put, so a new component falls through to RWT, which stores
			// it again and fires its event. A name already present returns early and fires
			// nothing.
			case MkvTableManager.ADD: // add
				synchronized (components) {
					if (components.containsKey(comp.getName()))
						return;
					components.put(comp.getName(), comp);
				}
			case MkvTableManager.RWT: // update
				MkvComponent old_comp;
				synchronized (components) {
					old_comp = (MkvComponent) components.put(comp.getName(),
							comp);
				}
				// Ok and Registered are matched case-insensitively. Either one fires an up event
				// for the new entry, even when the old entry was already up.
				if (comp.getStatus().equalsIgnoreCase("Ok")
						|| comp.getStatus().equalsIgnoreCase("Registered")) {
					mkv.getEventDispatcher().evComponent(comp, true);
				} else {
					// A status other than Ok or Registered fires a down event only if the previous
					// entry was Ok or Registered, and that event is for the previous entry.
					if (old_comp != null
							&& (old_comp.getStatus().equalsIgnoreCase("Ok")
							|| old_comp.getStatus().equalsIgnoreCase("Registered")))
						mkv.getEventDispatcher().evComponent(old_comp, false);
				}
				return;
			case MkvTableManager.DEL: // delete
				synchronized (components) {
					// Only the name is taken from the record, so the down event carries the stored
					// entry, and an unknown name fires nothing.
					comp = (MkvComponent) components.remove(comp.getName());
				}
				if (comp != null)
					mkv.getEventDispatcher().evComponent(comp, false);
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
