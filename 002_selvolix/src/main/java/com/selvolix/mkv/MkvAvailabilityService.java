/*
 * Tracks listeners waiting for named objects and calls each one once its object is published and
 * usable. Listeners register by name through add. When the publish manager reports a publish
 * through onPublish, a record whose type is not yet resolved is parked in pending_types under its
 * type name. An object still downloading is parked in downloaded under its source component until
 * onPublishIdle releases it. A later start publish of a TYPE releases its parked records through
 * notifyPublish. All three maps are guarded by locking pm, listener callbacks run without that
 * lock, and listener exceptions are logged at level 100.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvAvailabilityListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.utils.IndexedArray;
import com.selvolix.utils.IndexedArrayList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class MkvAvailabilityService implements MkvPublishListener {

    /**
     * Object name to registered availability listeners; add returns false when add_unique rejects
     * a name/listener pair.
     */
    private final IndexedArray observers = new IndexedArray();
    /**
     * Records published before their type was resolved, keyed by getType(); drained when a TYPE
     * with that name is published.
     */
    private final IndexedArrayList pending_types = new IndexedArrayList();
    /**
     * Objects published with the download flag while their name had observers, keyed by getFrom();
     * drained by onPublishIdle for that component.
     */
    private final IndexedArrayList downloaded = new IndexedArrayList();

    private final Mkv mkv;
    private final MkvPublishManager pm;

    // Primary constructor
    MkvAvailabilityService(Mkv mkv, MkvPublishManager pm) {
        this.mkv = mkv;
        this.pm = pm;
    }

    /**
     * Throws NullPointerException on a null name or listener, returns false for a pair already
     * registered, and otherwise returns true after calling onPublish(object, true) at once if the
     * object is already known and usable.
     */
    boolean add(String name, MkvAvailabilityListener lner) {
        if (name == null || lner == null) {
            throw new NullPointerException();
        }
        //available definition: 
        // I'm Subscribed
        // OR I'm interested in
        //Is Downloaded
        //Is opened

        MkvObject object = null;
        // Lookup, registration and the parked-list checks happen under the same lock that
        // onPublish and onPublishIdle take, so a publish cannot slip in between them.
        synchronized (pm) {
            object = pm.getMkvObject(name);
            if (observers.add_unique(name, lner) == false) {
                return false;
            }
            // check to notify immediately
            // into synch bloc 
            // to make mutual exlusion with downloaded or removed objects
            if (object != null) // there the name IS available
            {
                // but maybe I'm not subscribed or record type not present
                if (object.getMkvObjectType() == MkvObjectType.RECORD) {
                    MkvRecord rec = (MkvRecord) object;
                    // A record with no resolved type is parked, at most once, and gets no
                    // immediate call; publishing its TYPE will deliver it.
                    if (rec.getMkvType() == null) {
                        if (pending_types.find(rec.getType(), rec) == false) {
                            pending_types.add(rec.getType(), rec);
                        }
                        object = null; // now I'm not available
                    }
                }

                if (object != null) // if I have still object here
                {
                    // check if is wait in downloading state
                    if(downloaded.find(object.getFrom(), object)){
                        object = null;//now I'm not sure to be available, I'll call it in the onPublishIdleMethod
                    }
                }
            }
        }
        // The listener runs outside the pm lock, and a throwing listener is only logged, so add
        // still returns true.
        if (object != null) {
            try {
                lner.onPublish(object, true);
            } catch (Throwable t) {
                if (mkv.checkLog(100) == true) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }

        return true;
    }

    /**
     * Only when delete reports a removal are parked entries for the name cleaned up.
     */
    void remove(String name, MkvAvailabilityListener lner) {
        if (name == null) {
            throw new NullPointerException();
        }
        // remove the object
        // remove all pending actions
        // try to prevent a memory leak
        synchronized (pm) {
            if (observers.delete(name, lner) == true) {
                removeDelayedactions(name);
            }
        }
    }

    /**
     * Removes the listener under every name, then cleans parked entries for each name it was
     * registered under.
     */
    void removeAll(MkvAvailabilityListener lner) {
        synchronized (pm) {
            Collection c = observers.removeValuesReturnKeys(lner);
            Iterator it = c.iterator();
            while(it.hasNext()){
                String name = (String)it.next();
                removeDelayedactions(name);
            }
        }
    }

    /**
     * Empties all three maps without taking the pm lock.
     */
    void clear() {
        downloaded.clear();
        observers.clear();
        pending_types.clear();
    }

    /**
     * Keeps parked entries while any listener still observes the name; otherwise drops the object
     * from pending_types and downloaded. Callers hold the pm lock.
     */
    private void removeDelayedactions(String name) {
        if (observers.contains(name) == true) {
            return;
        }
        MkvObject object = pm.getMkvObject(name);
        if(object != null){
            if(object.getMkvObjectType() == MkvObjectType.RECORD){
                MkvRecord rec = (MkvRecord)object;
                pending_types.delete(rec.getType(), rec);
            }
            downloaded.delete(object.getFrom(), object);
        }
    }

    /**
     * Copies the listener array under the lock and calls each listener outside it; a start of a
     * TYPE then recursively notifies the records parked under that type's name.
     */
    private void notifyPublish(MkvObject object, boolean start) {
        Object[] listeners = null;
        synchronized (pm) {
            listeners = observers.get(object.getName());
        }

        if (listeners != null) {
            for (int i = 0; i < listeners.length; ++i) {
                try {
                    ((MkvAvailabilityListener) listeners[i]).onPublish(object, start);
                } catch (Throwable t) {
                    if (mkv.checkLog(100) == true) {
                        mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
            }

        }
        if (start == true && object.getMkvObjectType() == MkvObjectType.TYPE && start) {
            List typepending_recs = null;
            synchronized (pm) {
                typepending_recs = pending_types.removeKeyAsList(object.getName());
            }
            if (typepending_recs != null) {
                // Parked records are delivered from the last list index to the first.
                for (int i = (typepending_recs.size() - 1); i >= 0; --i) {
                    notifyPublish((MkvObject) typepending_recs.get(i), true);

                }
            }
        }
    }

    // implements PublishListener
    public void onPublish(MkvObject object, boolean start, boolean dwl) {
        // A start of a record with an unresolved type is parked even with no observers. A
        // downloading start is parked only if the name is observed, and is otherwise dropped. Any
        // other start, and every stop, is notified at once.
        if (start) {
            if (object.getMkvObjectType() == MkvObjectType.RECORD) {
                MkvRecord rec = (MkvRecord) object;
                synchronized (pm) {
                    if (rec.getMkvType() == null) {
                        pending_types.add(rec.getType(), rec);
                        return;
                    }
                }
            }
            if(dwl){
                synchronized(pm){
                    if(observers.contains(object.getName())){
                        downloaded.add(object.getFrom(),object);
                    }
                }
            }
            else{
                notifyPublish(object, true);
            }
        } else { //not start
            notifyPublish(object, false);
        }
    }

    public void onSubscribe(MkvObject mkvo) {
    }

    /**
     * Stop events are ignored. For a start, the objects parked under the component are delivered
     * in reverse order. For "CS", the list keyed by mkv.getLastRegistrationDaemon() replaces the
     * one taken under "CS".
     */
    public void onPublishIdle(String component, boolean start) {
        if (start == false) {
            return;
        }
        List recs;
        synchronized (pm) {
            recs = downloaded.removeKeyAsList(component);
            // CS value
            // component come as parameter is correct name 
            // I've to replace it with daemone table name
            if(component.equals("CS") == true){
                recs = downloaded.removeKeyAsList(mkv.getLastRegistrationDaemon());
            }
        }
        if(recs == null) return;
        for(int i = recs.size()-1; i >= 0;--i){
            notifyPublish((MkvObject)recs.get(i), true);
        }
    }
}
