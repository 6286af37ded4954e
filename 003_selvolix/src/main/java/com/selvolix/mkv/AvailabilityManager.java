/*
 * Tells listeners when named objects become or stop being available, holding back the news until
 * an object is usable. Records whose type is still unknown wait in typePendingRecords until that
 * type is published. Objects seen during a download wait in fromPendingRecords until their source
 * component reports idle. The three maps are guarded by the publish manager's monitor, while
 * listener callbacks run outside it.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvAvailabilityListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.utils.ListMultiMap;
import com.selvolix.utils.SetMultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class AvailabilityManager implements MkvPublishListener {
    
    private final SetMultiMap nameListeners = new SetMultiMap();
    /**
     * Type name to records published before that type was known; drained when the type itself
     * starts.
     */
    private final ListMultiMap typePendingRecords = new ListMultiMap();
    /**
     * Source component to objects seen while downloading; drained when that component's idle
     * starts.
     */
    private final ListMultiMap fromPendingRecords = new ListMultiMap();
    private final Mkv mkv;
    private final MkvPublishManager publishManager;
 
    AvailabilityManager(Mkv mkv, MkvPublishManager pm) {
	this.mkv = mkv;
	this.publishManager = pm;
    }
    
    /**
     * Throws NullPointerException for a null name or listener. Returns false with no callback when
     * nameListeners.add reports no change; otherwise returns true.
     */
    boolean addAvailabilityListener(final String name, final MkvAvailabilityListener lner) {
        if (name == null || lner == null) {
            throw new NullPointerException();
        }
        MkvObject object = null;
	synchronized(publishManager) {
	    object = publishManager.findMkvObject(name, false, true);
	    if (!nameListeners.add(name, lner)) {
		return false;
	    }

	    // An existing object is announced at once only if it is not a record waiting for its type,
	    // not already held for its source, and not a function that is unpublishing or not
	    // callable. A record waiting for its type is queued under the type name, once.
	    if (object != null) {
		if (object.getMkvObjectType() == MkvObjectType.RECORD) {
		    MkvRecord rec = (MkvRecord)object;
		    if (rec.getMkvType() == null) {
			if(!typePendingRecords.containsPair(rec.getType(), rec)) {
			    typePendingRecords.add(rec.getType(), rec);
			}
			object = null;
		    }
		}
		
		if (object != null && fromPendingRecords.containsPair(object.getFrom(), object)) {
		    object = null;
		}

		if(object != null && object.getMkvObjectType() == MkvObjectType.FUNCTION &&
		   (object.unpublishing || !((MkvFunction)object).getCallable())) { 
		    object = null;
		}
	    }
	}

	// The callback runs after the lock is released; exceptions from it are logged at level 100 and
	// dropped.
	if(object != null) {
	    try {
		lner.onPublish(object, true);
	    } catch(Throwable t) {
		if(mkv.isLogEnabled(100))
		    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
	    }
	}
	
	return true;
    }

    /**
     * A null listener is accepted; only a null name throws.
     */
    void removeAvailabilityListener(final String name, final MkvAvailabilityListener lner) {
	if(name == null) {
	    throw new NullPointerException();
	}
	synchronized(publishManager) {
	    if(nameListeners.remove(name, lner)) {
		publishIfAvailable(name);
	    }
	}
    }

    /**
     * Detaches the listener from every name and purges pending entries for names left with no
     * listener.
     */
    void publishAvailableFor(final MkvAvailabilityListener lner) {
	synchronized(publishManager) {
	    Collection c = nameListeners.removeValueAndCollectKeys(lner);
	    for(Iterator it = c.iterator(); it.hasNext(); ) {
		String name = (String)it.next();
		publishIfAvailable(name);
	    }
	}
    }

    void clear() {
	fromPendingRecords.clearAll();
	nameListeners.clearAll();
	typePendingRecords.clearAll();
    }

    /**
     * Returns while any listener remains for the name; otherwise drops the named object from both
     * pending maps so it is never announced later. Every caller holds the publish manager lock.
     */
    private void publishIfAvailable(final String name) {
	if(nameListeners.containsKey(name)) {
	    return;
	}
	MkvObject object = publishManager.findMkvObject(name, false, false);
	if(object != null) {
	    if(object.getMkvObjectType() == MkvObjectType.RECORD) {
		MkvRecord rec = (MkvRecord)object;
		typePendingRecords.remove(rec.getType(), rec);
	    }
	    fromPendingRecords.remove(object.getFrom(), object);
	}
    }

    private void dispatchAvailability(MkvObject object, boolean start)  {
        Object[] listeners;
        // Listeners are copied under the lock so that callbacks run unlocked.
        synchronized(publishManager) {
            listeners = nameListeners.valuesArray(object.getName());
        }
        if(listeners != null) {
            for(int i = 0; i < listeners.length; ++i) {
                try {
                    ((MkvAvailabilityListener)listeners[i]).onPublish(object, start);
                } catch(Throwable t) {
                    if(mkv.isLogEnabled(100))
                        mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }

        // Starting a type releases its waiting records. For example, record R of type T arrives
        // first and is queued under "T". When T starts, T's listeners are told first, then R is
        // dispatched, with records walked last to first.
        if(object.getMkvObjectType() == MkvObjectType.TYPE && start) {
            List typepending_recs;
            synchronized(publishManager) {
                typepending_recs = typePendingRecords.removeKey(object.getName());
            }
            if(typepending_recs != null) {
                for(int i = typepending_recs.size() - 1; i >= 0; --i) {
                    dispatchAvailability((MkvObject)typepending_recs.get(i), true);
                }
            }
        }
    }

    /**
     * The component is starting publishing
     * @param object Published object
     * @param start True if starting to publish, false finished
     * @param dwl True if the object is just been downloaded (in this case for an object in pending state dispatch is not performed)
     **/
    @Override
    public void onPublish(MkvObject object, boolean start, boolean dwl) {
        // A started record with an unresolved type is queued and not dispatched, whether or not
        // anyone listens for it.
        if(start) {
            if(object.getMkvObjectType() == MkvObjectType.RECORD) {
                synchronized(publishManager) {
                    if(((MkvRecord)object).getMkvType() == null) {
                        typePendingRecords.add(((MkvRecord)object).getType(), object);
                        return;
                    }
                }
            }
            // While downloading, an object is held under its source only if someone listens for
            // its name; otherwise it is neither stored nor dispatched.
            if(dwl) {
                synchronized(publishManager) {
                    if(nameListeners.containsKey(object.getName())) {
                        fromPendingRecords.add(object.getFrom(), object);
                    }
                }
            } else {
                dispatchAvailability(object, true);
            }
        } else {
            dispatchAvailability(object, false);
        }
    }

    /**
     * The record can be subscribed
     * @param object Published object
     **/
    @Override
    public void onSubscribe(MkvObject object) {
        // nothing to do
    }

    @Override
    public void onPublishIdle(String component, boolean start) {
        // Only the start of idle releases held objects.
        if(!start) {
            return;
        }
        List recs;
        synchronized(publishManager) {
            recs = fromPendingRecords.removeKey(component);
	    // For "CS" both keys are cleared, and the lists under both keys are dispatched.
	    if(component.equals("CS")) {
		List daemonRecs = fromPendingRecords.removeKey(mkv.getLastRegistrationDaemon());
		if(recs == null) {
		    recs = daemonRecs;
		} else if(daemonRecs != null) {
		    // Builds a new list holding both lists rather than appending into the one returned by
		    // removeKey.
		    recs = new ArrayList(recs);
		    recs.addAll(daemonRecs);
		}
	    }
	}
        if(recs == null) {
            return;
        }
        // Held objects are dispatched last to first.
        for(int i = recs.size() - 1; i >= 0; --i) {
            dispatchAvailability((MkvObject)recs.get(i), true);
        }
    }
}
