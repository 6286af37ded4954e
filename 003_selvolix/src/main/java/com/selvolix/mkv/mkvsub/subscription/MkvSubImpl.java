/*
 * Implements one subscription: handlers, each choosing which published objects this subscription
 * tracks, feed a per-name table of lifecycle entries, and tracked records and patterns get a
 * shared record listener with the configured field set. start first handles objects that already
 * exist, under a lock on the publish manager, and then listens for publishes, which pass through
 * every handler in list order. Withdrawn objects are reported as STALE or REMOVED and dropped.
 * Record and chain supplies go out to every registered listener with its own userdata, after a
 * one-time SUPPLIED lifecycle event per tracked object.
 */
package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPattern;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.mkvsub.MkvChainSubConf;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvObjectSubConf;
import com.selvolix.mkv.mkvsub.MkvSub;
import com.selvolix.mkv.mkvsub.MkvSubListener;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class MkvSubImpl implements MkvSub {

	private final SubManagerImpl subManager;
	private final Mkv mkv;
	private final String id;
	/**
	 * Holds pairs of listener and userdata; SimpleEntry equality compares both, so one listener
	 * added with two userdata values gets two entries and is called twice, and delListener must
	 * pass the same userdata to remove it. Copy-on-write iteration lets notification loops run
	 * over a snapshot while listeners are added or removed.
	 */
	private final CopyOnWriteArraySet<SimpleEntry<MkvSubListener, Object>> listeners = new CopyOnWriteArraySet<SimpleEntry<MkvSubListener, Object>>();
	/**
	 * Field names to subscribe; empty subscribes whole objects, otherwise only the names each
	 * object's type defines.
	 */
	private final Set<String> fields = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Handlers in the order they are consulted; pattern handlers are inserted at the front.
	 */
	private final List<ChainHandler> components = Collections.synchronizedList(new ArrayList<ChainHandler>());
	/**
	 * A single listener is used for every record and pattern subscription made here, so cancel can
	 * drop them all through unsubscribeAll.
	 */
	private final RecordHandler recordListener = new RecordHandler();
	/**
	 * Tracked objects by name with the last lifecycle status reported for each; a name maps to at
	 * most one object, and a different object under the same name takes its place.
	 */
	private final ConcurrentHashMap<String, LifecycleEntry> objects = new ConcurrentHashMap<String, LifecycleEntry>();
	private final MkvPublishListener publishListener = new PublishHandler();
	/**
	 * When false, partial updates are dropped and listeners see only full updates.
	 */
	private boolean managePartial = false;

	/**
	 * Package-private: instances come from SubManagerImpl.createSub, which registers them under
	 * id.
	 */
	MkvSubImpl(SubManagerImpl subman, Mkv mkv, String id) {
		this.subManager = subman;
		this.mkv = mkv;
		this.id = id;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void start() {
		MkvPublishManager pm = mkv.getPublishManager();
		List<ChainHandler> loops = new ArrayList<ChainHandler>();
		// Handlers that are not enabled look up their named object directly through onStart;
		// enabled ones are collected and matched against every existing object, reported as ENTER
		// since isnew is false. The scan and the listener registration share one synchronized
		// block on the publish manager.
		synchronized (pm) {
			for (ChainHandler m : components) {
				if (m.isEnabled()) {
					loops.add(m);
				} else {
					m.onStart(pm);
				}
			}
			if (!loops.isEmpty()) {
				for (MkvObject obj : (List<MkvObject>) pm.getMkvObjects()) {
					for (ChainHandler m : loops) {
						m.onObjectReady(obj, false, false);
					}
				}
			}
			// Registered only after existing objects are handled, so later publishes reach the
			// handlers through onPublish as NEW.
			pm.addPublishListener(this.publishListener);
		}
	}

	@Override
	public void cancel() {
		// The manager entry is removed only if it still maps to this instance.
		subManager.unregisterSub(this);
		mkv.getPublishManager().removePublishListener(publishListener);
		for (ChainHandler m : components) {
			m.unsubscribe();
		}
		// Drops every record and pattern subscription made with the shared listener, whatever
		// field set was used.
		mkv.getSubscribeManager().unsubscribeAll(recordListener);
	}

	@Override
	public boolean addFields(Collection<String> fields2) {
		// Only when the set actually grew are tracked records and patterns resubscribed with the
		// whole new field set; a null collection, or one holding only names already present,
		// returns false and changes nothing.
		if (fields2 != null && this.fields.addAll(fields2)) {
			for (LifecycleEntry mo : objects.values()) {
				// Chains and other object types carry no field subscription and are skipped.
				switch (mo.object.getMkvObjectType().intValue()) {
				case MkvObjectType.RECORD_code:
					subscribeRecord((MkvRecord) mo.object);
					break;
				case MkvObjectType.PATTERN_code:
					subscribePattern((MkvPattern) mo.object);
					break;
				default:
					break;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean removeFields(Collection<String> fields2) throws NullPointerException {
		// Only the removed names are unsubscribed, so each record or pattern keeps the fields
		// still in the set.
		if (null != fields2 && this.fields.removeAll(fields2)) {
			for (LifecycleEntry mo : objects.values()) {
				switch (mo.object.getMkvObjectType().intValue()) {
				case MkvObjectType.RECORD_code:
					unsubscribeRecordFields((MkvRecord) mo.object, fields2);
					break;
				case MkvObjectType.PATTERN_code:
					unsubscribePatternFields((MkvPattern) mo.object, fields2);
					break;
				default:
					break;
				}
			}
			return true;
		}
		return false;
	}

	private void unsubscribePatternFields(MkvPattern pat, Collection<String> fields2) {
		try {
			// Names the pattern's type does not define (getFieldIndex below zero) are dropped
			// before unsubscribing; with no type every name is passed on, and an empty result
			// skips the call.
			ArrayList<String> tosubscribe = new ArrayList<String>(fields2);
			MkvType type = pat.getMkvType();
			if (type != null) {
				Iterator<String> it = tosubscribe.iterator();
				while (it.hasNext()) {
					String field = it.next();
					if (type.getFieldIndex(field) <= -1) {
						it.remove();
					}
				}
			}
			if (!tosubscribe.isEmpty()) {
				pat.unsubscribe(tosubscribe.toArray(new String[]{}), recordListener);
			}
		} catch (MkvException e1) {
		}
	}

	private void unsubscribeRecordFields(MkvRecord record, Collection<String> fields2) {
		MkvPattern pat = record.getPattern();
		// While the record's pattern carries the shared listener, subscribeRecord never subscribed
		// the record by itself, so there is nothing to unsubscribe here.
		if (pat != null && pat.isSubscribed(recordListener)) {
			// we are subscribed to his pattern, exit!
			return;
		}
		try {
			// An empty field set means every field was subscribed, so all are unsubscribed.
			if (fields2.isEmpty()) {
				record.unsubscribe(recordListener);
				return;
			}
			// Same filtering as for patterns: fields {BID, XYZ} on a type without XYZ unsubscribes
			// only BID.
			ArrayList<String> tosubscribe = new ArrayList<String>(fields2);
			MkvType type = record.getMkvType();
			if (type != null) {
				Iterator<String> it = tosubscribe.iterator();
				while (it.hasNext()) {
					String field = it.next();
					if (type.getFieldIndex(field) <= -1) {
						it.remove();
					}
				}
			}
			if (!tosubscribe.isEmpty()) {
				record.unsubscribe(tosubscribe.toArray(new String[]{}), recordListener);
			}
		} catch (MkvException e1) {
		}
	}

	@Override
	public void addRecord(String name, MkvObjectSubConf conf) {
		components.add(new RecordSub(this, name, conf));
	}

	@Override
	public void addChain(String name, MkvChainSubConf conf) {
		components.add(new ChainSubscription(this, name, conf));
	}

	@Override
	public void addPattern(String name, MkvObjectSubConf conf) {
		// Inserted at the front so pattern handlers run before record handlers in start and
		// onPublish; once the pattern carries the shared listener, subscribeRecord skips its
		// records.
		components.add(0, new PatternSub(this, name, conf));
	}

	@Override
	public void addRegExp(String name, MkvObjectSubConf conf) {
		components.add(new RegExpSub(this, name, conf));
	}

	@Override
	public void addGlob(String name, MkvObjectSubConf conf) {
		// Glob to regex: dots are escaped, each * becomes .* and each ? a single dot, so A.B*
		// becomes A\.B.* and, since RegExpSub matches whole names, accepts A.BX but not XA.B.
		String res = name.replaceAll("\\.", "\\\\.");
		res = res.replaceAll("\\*", ".*");
		res = res.replace('?', '.');
		components.add(new RegExpSub(this, res, conf));
	}

	@Override
	public boolean addListener(MkvSubListener lner, Object userdata) {
		return listeners.add(new SimpleEntry<MkvSubListener, Object>(lner, userdata));
	}

	@Override
	public boolean delListener(MkvSubListener lner, Object userdata) {
		return listeners.remove(new SimpleEntry<MkvSubListener, Object>(lner, userdata));
	}

	@Override
	public void managePartialSupplies(boolean managePartial) {
		this.managePartial = managePartial;
	}

	/**
	 * Records a lifecycle change for obj and tells every listener, returning early when the same
	 * object already has that status.
	 */
	void notifyLifecycle(MkvObject obj, MkvLifecycleStatus status) {
		LifecycleEventData event = new LifecycleEventData(this, obj, status);
		LifecycleEntry mo = objects.get(obj.getName());
		if (mo == null) {
			// new
			objects.put(obj.getName(), new LifecycleEntry(obj, status));
		} else if (!(mo.status != status || mo.object != obj)) {
			// already notified status for the same object
			return;
		} else {
			// A NEW or ENTER for a name already tracked stores a fresh entry, and if the stored
			// object was a different instance, listeners get REPLACED instead of the requested
			// status. Any other status only updates the existing entry, which keeps its old
			// object.
			if (status == MkvLifecycleStatus.NEW || status == MkvLifecycleStatus.ENTER) {
				// notify replacement
				mo = new LifecycleEntry(obj, status);
				LifecycleEntry removed = objects.put(obj.getName(), mo);
				if (removed != null && removed.object != obj) {
					event.setStatus(MkvLifecycleStatus.REPLACED);
				}
			}
			mo.status = status;
		}
		// One event object is shared by all listeners, with userdata swapped before each call.
		for (SimpleEntry<MkvSubListener, Object> lner : listeners) {
			event.setUserdata(lner.getValue());
			lner.getKey().onLifecycle(event);
		}
	}

	/**
	 * Passes publish events to the handlers and retires tracked objects when they are withdrawn.
	 */
	class PublishHandler implements MkvPublishListener {

		/**
		 * Components (object.getFrom values) that published with dwl set and whose idle event with
		 * start set has not come yet; used as a set, with key and value equal.
		 */
		ConcurrentHashMap<String, Object> pendingComponents = new ConcurrentHashMap<String, Object>();

		@Override
		public void onPublish(MkvObject object, boolean start, boolean dwl) {
			if (start) {
				// Every handler sees the new object as NEW; when several handlers match one
				// object, listeners hear it once, since notifyLifecycle skips a repeated status
				// for the same object.
				for (int i = 0; i < components.size(); i++) {
					components.get(i).onObjectReady(object, true, dwl);
				}
				if (start && dwl) {
					pendingComponents.putIfAbsent(object.getFrom(), object.getFrom());
				}
			} else {
				// Withdrawal: objects that were never tracked are ignored.
				LifecycleEntry man = objects.get(object.getName());
				if (man == null) {
					// unknown object
					return;
				}
				boolean retain = false;
				// With dwl set, an object that some handler still matches is kept as STALE instead
				// of removed; without dwl it is always removed.
				if (dwl) {
					/*
					 * check if other chains match
					 */
					for (int i = 0; i < components.size(); i++) {
						if (components.get(i).matches(object)) {
							retain = true;
							break;
						}
					}
				}
				notifyLifecycle(object, retain ? MkvLifecycleStatus.STALE : MkvLifecycleStatus.REMOVED);
				if(retain) {
					man.status = MkvLifecycleStatus.STALE;
				} else {
					// With the entry gone, a later publish under the same name starts a fresh
					// lifecycle with NEW.
					objects.remove(object.getName());
					if (MkvObjectType.RECORD == object.getMkvObjectType()) {
						/*
						 * unsubscribe from the object, since it's going away
						 */
						unsubscribeRecordFields((MkvRecord) object, fields);
					}
				}
			}
		}

		@Override
		public void onPublishIdle(String component, boolean start) {
			// Runs once per pending component, because remove clears it; every tracked object from
			// that component that is no longer valid is then reported REMOVED and dropped through
			// the iterator.
			if (start && pendingComponents.remove(component) != null) {
				for (Iterator<LifecycleEntry> it = objects.values().iterator(); it.hasNext();) {
					MkvObject obj = it.next().object;
					if (!obj.isValid() && obj.getFrom().equals(component)) {
						notifyLifecycle(obj, MkvLifecycleStatus.REMOVED);
						it.remove();
					}
				}
			}
		}

		@Override
		public void onSubscribe(MkvObject obj) {
		}
	}

	class RecordHandler implements MkvRecordListener {

		/**
		 * The first supply of a tracked object raises SUPPLIED once, and later supplies find that
		 * status already set and only pass on the data. A record with no tracked entry still
		 * delivers data but gets no lifecycle event.
		 */
		void notifySupply(MkvRecord record, MkvSupply supply, boolean isSnapshot, boolean isFull) {
			LifecycleEntry mo = objects.get(record.getName());
			if (mo != null && mo.status != MkvLifecycleStatus.SUPPLIED) {
				// first supply
				notifyLifecycle(record, MkvLifecycleStatus.SUPPLIED);
				mo.status = MkvLifecycleStatus.SUPPLIED;
			}
			// A new event per supply, shared by all listeners with userdata swapped per call.
			RecordEventData event = new RecordEventData();
			event.update(MkvSubImpl.this, record, supply, isSnapshot, isFull);
			for (SimpleEntry<MkvSubListener, Object> lner : listeners) {
				event.setUserdata(lner.getValue());
				lner.getKey().onSupply(event);
			}
		}

		@Override
		public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
			if (MkvSubImpl.this.managePartial) {
				notifySupply(record, supply, isSnapshot, false);
			}
		}

		@Override
		public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
			notifySupply(record, supply, isSnapshot, true);
		}
	}

	/**
	 * Chain counterpart of notifySupply, with the same one-time SUPPLIED rule before the action is
	 * passed to every listener.
	 */
	public void notifyChainSupply(MkvChain chain, MkvChainAction action, String record, int position) {
		LifecycleEntry mo = objects.get(chain.getName());
		if (mo != null && mo.status != MkvLifecycleStatus.SUPPLIED) {
			// first supply
			notifyLifecycle(chain, MkvLifecycleStatus.SUPPLIED);
			mo.status = MkvLifecycleStatus.SUPPLIED;
		}
		ChainEventData event = new ChainEventData();
		event.update(this, chain, action, record, position);
		for (SimpleEntry<MkvSubListener, Object> lner : listeners) {
			event.setUserdata(lner.getValue());
			lner.getKey().onSupply(event);
		}
	}

	/**
	 * With no fields the whole pattern is subscribed; otherwise only names its type defines, so
	 * fields {BID, XYZ} on a type without XYZ subscribes BID alone, and if no name fits, no
	 * subscription is made.
	 */
	public void subscribePattern(MkvPattern pat) {
		try {
			if (fields.isEmpty()) {
				pat.subscribe(recordListener);
			} else {
				ArrayList<String> tosubscribe = new ArrayList<String>(fields);
				MkvType type = pat.getMkvType();
				if (type != null) {
					Iterator<String> it = tosubscribe.iterator();
					while (it.hasNext()) {
						String field = it.next();
						if (type.getFieldIndex(field) <= -1) {
							it.remove();
						}
					}
				}
				if (!tosubscribe.isEmpty()) {
					pat.subscribe(tosubscribe.toArray(new String[]{}), recordListener);
				}
			}
		} catch (MkvException e1) {
		}
	}

	/**
	 * Called for each matched record and again by addFields; skipped while the record's pattern
	 * carries the shared listener, so records of a subscribed pattern are never subscribed one by
	 * one.
	 */
	public void subscribeRecord(MkvRecord record) {
		MkvPattern pat = record.getPattern();
		if (pat != null && pat.isSubscribed(recordListener)) {
			return;
		}
		try {
			if (fields.isEmpty()) {
				record.subscribe(recordListener);
			} else {
				ArrayList<String> tosubscribe = new ArrayList<String>(fields);
				MkvType type = record.getMkvType();
				if (type != null) {
					Iterator<String> it = tosubscribe.iterator();
					while (it.hasNext()) {
						String field = it.next();
						if (type.getFieldIndex(field) <= -1) {
							it.remove();
						}
					}
				}
				if (!tosubscribe.isEmpty()) {
					record.subscribe(tosubscribe.toArray(new String[]{}), recordListener);
				}
			}
		} catch (MkvException e1) {
		}
	}

	public void subscribeNamedRecord(String name, MkvRecord record) {
		if (record == null) {
			return;
		}
		subscribeRecord(record);
	}

	/**
	 * Stops tracking name without any lifecycle event and unsubscribes the record with the current
	 * fields; an untracked name is looked up in the publish manager instead.
	 */
	public void dropRecord(String name) {
		LifecycleEntry mo = objects.remove(name);
		MkvRecord rec;
		if (mo != null) {
			rec = (MkvRecord) mo.object;
		} else {
			rec = mkv.getPublishManager().getMkvRecord(name);
		}
		if (rec != null) {
			unsubscribeRecordFields(rec, fields);
		}
	}

	public Mkv getMkv() {
		return this.mkv;
	}
}
