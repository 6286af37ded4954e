/*
 * Tracks who subscribes to records, patterns and chains on two sides: local listeners and remote
 * connections. Each local listener is kept with a field bitmask in the object's listeners array
 * and is also indexed per listener in recLners, patternLners or chainLners. Each remote connection
 * is kept in the object's connections array and mirrored in connSubs. The record and pattern add
 * and del methods return 0, 1 or 2 and narrow the caller's mask in place, so that after
 * filterUnsubscribe it names only the fields whose remote subscription must change. The notify
 * methods push updates to data supply listeners, then pattern listeners, then record listeners,
 * with MkvSupplyNotify objects taken from a per-thread pool. Listener arrays and indexes are
 * guarded by this manager's lock, connections arrays by the lock of their record, pattern or
 * chain, and pooled masks go back to SIntArrayPool in finally blocks.
 */
package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvDataSupplyListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.events.MkvRecordListenerExt;
import com.selvolix.mkv.events.MkvSubscribeListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.Bits;
import com.selvolix.utils.IndexedArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Keeps track of the local listeners and of the remote connections subscribed
 * to records, patterns and chains.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvSubscribeManager
{

    private final Mkv                          mkv;
    /**
     * Maps each record listener to the records it subscribes to; add_unique, delete, find and
     * removeKey keep it in step with each record's listeners array, under this manager's lock.
     */
    private final IndexedArray                 recLners       = new IndexedArray();
    /**
     * Same listener-to-object index for chains, kept in step with each chain's listeners array.
     */
    private final IndexedArray                 chainLners     = new IndexedArray();
    /**
     * Same listener-to-object index for patterns, kept in step with each pattern's listeners
     * array.
     */
    private final IndexedArray                 patternLners   = new IndexedArray();

    MkvSubscribeManager(Mkv mkv)
    {
        this.mkv = mkv;
    }

    /**
     * Clears only the three listener indexes; connSubs and the listeners arrays held by records,
     * patterns and chains are left as they are.
     */
    synchronized void destroy()
    {
        recLners.clear();
        chainLners.clear();
        patternLners.clear();
    }

    /**
     * Registration goes straight to the event dispatcher, which later receives the evSubscribe
     * calls made by the subscription methods below.
     */
    void addSubscribeListener(MkvSubscribeListener lner)
    {
        mkv.getEventDispatcher().add(lner);
    }

    void removeSubscribeListener(MkvSubscribeListener lner)
    {
        mkv.getEventDispatcher().del(lner);
    }
    
    public void unsubscribeAll(MkvChainListener lner)
    {
    	// Entitlement-side subscriptions of this listener are dropped first, before the local
    	// index is touched.
    	this.mkv.getEntitlementManager().getDataEntitlementManager().unsubscribeAll(lner);
    	
    	Object chains[] = null;

        synchronized (this) {

            // removeKey takes all chains of the listener out of the index in one step, so the loop
            // below works on its own array and can release the lock between chains.
            chains = chainLners.removeKey(lner);

        }
        
        if (chains != null)
        {
        	for (int i=0; i<chains.length; ++i)
        	{
        		MkvChain chain = (MkvChain) chains[i];
        		
	            synchronized (this) {
					
	            	// A chain already cleared by del(MkvChain) or unsubscribeAll() has null
	            	// listeners and is skipped.
	            	if (chain.listeners == null)
	            		continue;
	            	
	            	chain.listeners = MkvChainListenerArray.remove(chain.listeners, lner);
	            	
				}
	            
	            // subscribeOut runs outside the lock and only once the last listener is gone; an
	            // MkvException is swallowed so the remaining chains are still processed.
	            if (chain.listeners == null) {

	                try {
	                	
	                    chain.subscribeOut(false);

	                } catch (MkvException e) {
	                }
	            }
        	}
        }
    }

    public void unsubscribeAll(MkvRecordListener lner)
    {
    	this.mkv.getEntitlementManager().getDataEntitlementManager().unsubscribeAll(lner);
    	
    	Object records[] = null;

        synchronized (this) {

            // All records of the listener leave the index at once; each record's listeners array
            // is then edited under a short lock per record.
            records = recLners.removeKey(lner);

        }
        
        if (records != null)
        {        
        	for (int i=0; i<records.length; ++i)
        	{
        		MkvRecord record = (MkvRecord) records[i];
        		
        		MkvRecordSubscribe rhndl = null;
	            synchronized (this) {
					// The handle pairs this listener with its field mask on the record; without it
					// there is nothing to release for this record.
					rhndl = MkvRecordSubscribeArray.find(record.listeners,lner); 
					if (rhndl == null) 
						continue;
					record.listeners = MkvRecordSubscribeArray.remove(record.listeners, rhndl);
				}
	            
	         	// The removed handle's own mask serves as scratch: filterUnsubscribe clears every
	         	// field a remaining listener still wants, so a handle on {0,1,2} with another
	         	// listener on {1} leaves {0,2} to unsubscribe remotely.
	         	int mask[] = rhndl.getSubscribeMask();
	         	filterUnsubscribe(record, mask);
	         	
	            if (!Bits.isEmpty(mask)) {
	
	                try {
	                	
	                    // Connection errors are ignored so one failed record does not stop the
	                    // rest.
	                    record.subscribeOut(mask, false, false);

	                } catch (MkvConnectionException ce) {
	                }
	            }
        	}    
        }
        
        Object patterns[] = null;
        
        synchronized (this) {
        	
            // Pattern subscriptions of the same listener are released the same way, after its
            // records.
            patterns = patternLners.removeKey(lner);
            
        }
        
        if (patterns != null)
        {
        	for (int i=0; i<patterns.length; ++i)
        	{
        		MkvPattern pattern = (MkvPattern) patterns[i];
        		
	            MkvRecordSubscribe rhndl = null;
	            
	            synchronized (this) {
	
	                rhndl = MkvRecordSubscribeArray.find(pattern.listeners, lner);
	                
	                if( (rhndl == null) )
	                    continue;
	                
	                pattern.listeners = MkvRecordSubscribeArray.remove(pattern.listeners, rhndl);
	            }
	
	            int mask[] = rhndl.getSubscribeMask();
	        	filterUnsubscribe(pattern, mask);
	        	
	            if (!Bits.isEmpty(mask)) {
	                
	                try {
	                	
	                    pattern.subscribeOut(mask, false, false);
	
	                } catch (MkvConnectionException ce) {
	                }
	            }
        	}
        }
    }

    /**
     * Holds this manager's lock for the whole sweep, including each subscribeOut call, and
     * releases every field of every record and pattern rather than computing what remains.
     */
    public synchronized void unsubscribeAll()
    {
    	
    	this.mkv.getEntitlementManager().getDataEntitlementManager().unsubscribeAll();
    	    	
        // getAllValues yields each subscribed object once, however many listeners share it.
        HashSet records = recLners.getAllValues();
        HashSet chains = chainLners.getAllValues();
        HashSet patterns = patternLners.getAllValues();

        Iterator it;

        it = records.iterator();

        while (it.hasNext()) {

            MkvRecord record = (MkvRecord) it.next();

            // The all-field mask is handed back to SIntArrayPool in the finally block, so it must
            // not be used after that point.
            int unsubMask[] = record.getMkvType().getAllFieldMask();
            record.listeners = null;
            record.subscribedFields = null;

            try {
                record.subscribeOut(unsubMask, false, false);
            } catch (MkvConnectionException ce) {
            } finally {
                SIntArrayPool.push(unsubMask);
            }
        }

        it = chains.iterator();

        while (it.hasNext()) {

            MkvChain chain = (MkvChain) it.next();

            chain.listeners = null;

            try {
                chain.subscribeOut(false);
            } catch (MkvException e) {
            }
        }
        
        it = patterns.iterator();
        
        while (it.hasNext()) {
        	
        	MkvPattern pattern = (MkvPattern) it.next();
        	
        	int unsubMask[] = pattern.getMkvType().getAllFieldMask();
        	pattern.listeners = null;

            try {
            	pattern.subscribeOut(unsubMask,false,false);
            } catch (MkvConnectionException ce) {
            } finally {
            	SIntArrayPool.push(unsubMask);
            }
        }

        // The indexes are cleared last, after every object's listeners were nulled, so both views
        // end empty together.
        recLners.clear();
        chainLners.clear();
        patternLners.clear();

    }

    /**
     * Each persistentSubscribe overload only builds the persistent object around this manager's
     * Mkv; nothing is recorded in the indexes here.
     */
    public MkvPersistentChain persistentSubscribe(
    		String chainName, 
    		MkvChainListener clner,
			MkvRecordListener rlner) {
		
    	return new MkvPersistentChain(mkv, chainName, clner, rlner);
	}
    
    public MkvPersistentChain persistentSubscribe(
    		String chainName, 
    		MkvChainListener clner,
    		MkvRecordListener rlner,
    		String[] fields) {
		
    	return new MkvPersistentChain(mkv, chainName, clner, rlner, fields);
	}

    public MkvPersistentRecordSet persistentSubscribe(
    		final MkvRecordListener lner) {
		
    	return new MkvPersistentRecordSet(
    			mkv, lner);
	}
    
    public MkvPersistentRecordSet persistentSubscribe(
    		final MkvRecordListener lner,
    		final String[] names) {
		
    	return new MkvPersistentRecordSet(
    			mkv, lner, names);
	}

    synchronized boolean isSubscribed(MkvChain c)
    {
        // Both a null array and a zero-length array mean the chain has no listener.
        return ((c.listeners != null) && (c.listeners.length > 0));
    }

    synchronized boolean isSubscribed(MkvChain c, MkvChainListener lner)
    {
    	// Answers from the listener-to-chain index instead of scanning chain.listeners.
    	return chainLners.find(lner, c);
    }
    
    synchronized boolean isSubscribed(MkvRecord r)
    {
        return ((r.listeners != null) && (r.listeners.length > 0));
    }

    synchronized boolean isSubscribed(MkvPattern p)
    {
        return ((p.listeners != null) && (p.listeners.length > 0));
    }

    /**
     * Overwrites the caller's mask: on return it holds only the fields no local listener covers,
     * and the result is true when that is empty, meaning every requested field is already
     * subscribed.
     */
    synchronized boolean isSubscribed(MkvRecord r, int[] mask)
    {
        filterUnsubscribe(r, mask);
        return Bits.isEmpty(mask);
    }

    synchronized boolean isSubscribed(MkvPattern p, int[] mask)
    {
        filterUnsubscribe(p, mask);
        return Bits.isEmpty(mask);
    }

    /**
     * Counts subscribed fields by subtraction: filterUnsubscribe clears the covered fields from
     * the all-field mask, so with a type of 10 fields and listeners on fields 0, 1 and 2, seven
     * bits remain and 10 - 7 = 3 is returned.
     */
    synchronized int fieldSubscribed(MkvRecord r)
    {    	
        int mask[] = r.getMkvType().getAllFieldMask();
        try {
            filterUnsubscribe(r, mask);
            return r.getMkvType().size() - Bits.cntbitset(mask);
        } finally {
            SIntArrayPool.push(mask);
        }
    }

    synchronized int fieldSubscribed(MkvPattern p)
    {
    	MkvType ptype = p.getMkvType();
    	
    	// A pattern without a type yet reports zero subscribed fields instead of reading a mask.
    	if (ptype == null)
    		return 0;
    	
        int mask[] = ptype.getAllFieldMask();
        try {
            filterUnsubscribe(p, mask);
            return ptype.size() - Bits.cntbitset(mask);
        } finally {
            SIntArrayPool.push(mask);
        }
    }

    synchronized boolean isSubscribed(MkvRecord r, MkvRecordListener lner)
    {
    	// Index lookup of the exact listener-record pair.
    	return recLners.find(lner, r); 
    }

    synchronized boolean isSubscribed(MkvPattern p, MkvRecordListener lner)
    {
    	return patternLners.find(lner, p); 
    }

    /**
     * Checks this one listener's own mask, not the union. Each index must lie in [0, size) or
     * IndexOutOfBoundsException is thrown, but the loop returns false at the first unset bit, so
     * later indexes are not range-checked; an empty indexes array returns true once the listener
     * is found.
     */
    synchronized boolean isSubscribed(MkvRecord r, MkvRecordListener lner,
            int[] indexes) throws IndexOutOfBoundsException
    {
        MkvRecordSubscribe rhndl = MkvRecordSubscribeArray.find(r.listeners,lner); 

        if (rhndl == null)
            return false;

        int mask[] = rhndl.getSubscribeMask();
        
        for (int i = 0; i < indexes.length; i++) {
        	
        	int idx = indexes[i];
        	
            if ( (idx < 0) || (idx >= r.getMkvType().size()))
                throw new IndexOutOfBoundsException();

            if (!Bits.isbitset(mask, idx)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Same rules as the record overload, checked against the pattern type's size.
     */
    synchronized boolean isSubscribed(MkvPattern p, MkvRecordListener lner,
            int[] indexes) throws IndexOutOfBoundsException
    {
        MkvRecordSubscribe rhndl = MkvRecordSubscribeArray.find(p.listeners,lner); 

        if (rhndl == null)
            return false;

        int mask[] = rhndl.getSubscribeMask();
        
        for (int i = 0; i < indexes.length; i++) {
        	
        	int idx = indexes[i];
        	
            if ( (idx < 0) || (idx >= p.getMkvType().size()))
                throw new IndexOutOfBoundsException();

            if (!Bits.isbitset(mask, idx)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Keeps subscribedFields as the union of added masks; the first mask is cloned so that later
     * ORs into subscribedFields never write into the caller's array.
     */
    final void addSubscribedFields(MkvRecord rec, int[] fMask)
    {
        synchronized (rec) {
            if (rec.subscribedFields == null)
                rec.subscribedFields = fMask.clone();
            else
                Bits.or(fMask, rec.subscribedFields);
        }
    }

    private final void removeSubscribedFields(MkvRecord rec, int[] fMask)
    {
        // Runs under the record's lock, as addSubscribedFields does, since both replace or edit
        // subscribedFields in place.
        synchronized (rec) {
            if ( (rec.subscribedFields != null)
                    && !Bits.notAnd_Test(fMask, rec.subscribedFields))
                rec.subscribedFields = null;
        }
    }

    /**
     * The pattern variants lock this manager instead of the pattern.
     */
    private final synchronized void addSubscribedFields(MkvPattern pat, int[] fMask)
    {
        if (pat.subscribedFields == null)
            pat.subscribedFields = fMask.clone();
        else
            Bits.or(fMask, pat.subscribedFields);
        return;
    }

    private final synchronized void removeSubscribedFields(MkvPattern pat, int[] fMask)
    {
        if ( (pat.subscribedFields != null)
                && !Bits.notAnd_Test(fMask, pat.subscribedFields))
            pat.subscribedFields = null;
    }

    /* returns 1 for the first listener, 2 when fields still have to be requested, 0 otherwise */
    int add(MkvRecord record, int[] fMask, MkvRecordListener hndl)
    {
    	// Returns 0 at once for a null or empty mask. fMask is modified in place: on return it
    	// names only the fields no other listener held, which are the ones to request remotely
    	// when the result is 2.
    	if ((fMask == null)||Bits.isEmpty(fMask))
            return 0;
    	
        int res = 2;
        boolean resetFull = false;
        MkvRecordSubscribe rhndl = null;
        
        // subscribedFields is widened with the full, unfiltered request before the manager lock is
        // taken, so it already covers the new fields when notify runs below.
        addSubscribedFields(record, fMask);
        
        synchronized (this) {

        	rhndl = MkvRecordSubscribeArray.find(record.listeners,hndl); 
        	
            if (rhndl == null) {

                // add_unique registers the listener-record pair once in recLners.
                recLners.add_unique(hndl, record);

                // The handle stores a clone of the full request, taken before filterUnsubscribe
                // narrows fMask.
                rhndl = new MkvRecordSubscribe(hndl, fMask.clone());

                // Filtering happens before the new handle is appended; otherwise its own mask
                // would clear every bit and the result would always be 0. Example: others hold
                // {0,1}, a request for {1,2} leaves fMask {2} and returns 2; with no listener yet
                // the whole request is new and the result is 1.
                if (record.listeners != null) {
                	
                    filterUnsubscribe(record, fMask);

                    if (Bits.isEmpty(fMask))
                        res = 0;
                    else
                        res = 2;
                    
                } else
                    res = 1;

                record.listeners = 
                		MkvRecordSubscribeArray.append(record.listeners, rhndl);
                
            } else {
            	// A listener re-requesting fields it already has changes nothing and returns 0
            	// before any notify.
            	if (Bits.contains(rhndl.getSubscribeMask(), fMask))
            		return 0;
            	
	            // tmpMask keeps a copy of the request, because filterUnsubscribe below also strips
	            // this listener's own fields from fMask.
	            int tmpMask[] = SIntArrayPool.popz(fMask.length);
	
	            try {
	                Bits.or(fMask, tmpMask);
	                filterUnsubscribe(record, fMask);
	                
	                if (Bits.isEmpty(fMask))
	                    res = 0;
	                else
	                    res = 2;
	                
	                // resetFull makes setFull(record, false) run below, so the two-step notify
	                // treats the next full update as new and resends the whole widened mask as a
	                // snapshot.
	                resetFull = true;
	                // Only after filtering is the full copy merged into the handle's mask, so
	                // fMask reflects coverage before the widening.
	                Bits.or(tmpMask, rhndl.getSubscribeMask());
	
	            } finally {
	                SIntArrayPool.push(tmpMask);
	            }
            }
        }

        // The snapshot goes to this listener only, outside the manager lock, with a null supply
        // mask and a notify object from the per-thread pool.
        MkvSupplyNotify temp = popTmpSupply();
        
        if (resetFull) {
        	rhndl.setFull(record, false);
        }
        
        notify(record, temp, rhndl, null, true);
        pushTmpSupply(temp);

        return res;
    }

    /**
     * Same protocol and return codes as add(MkvRecord, ...), but subscribedFields is updated
     * inside the manager lock and the handle is an MkvPatternSubscribe.
     */
    int add(MkvPattern pattern, int[] fMask, MkvRecordListener hndl)
    {
    	if ((fMask == null)||Bits.isEmpty(fMask))
            return 0;
    	
        int res = 2;  
        boolean resetFull = false;
        MkvRecordSubscribe rhndl;
        
        synchronized (this) {
        	
            addSubscribedFields(pattern, fMask);

            rhndl = MkvRecordSubscribeArray.find(pattern.listeners,hndl); 
            
            if (rhndl == null) {

                patternLners.add_unique(hndl, pattern);

                rhndl = new MkvPatternSubscribe(hndl,	fMask.clone());
                
                if (pattern.listeners != null) {
                    
                	filterUnsubscribe(pattern, fMask);
                    
                	if (Bits.isEmpty(fMask))
                        res = 0;
                    else
                        res = 2;
                    
                } else 
                	res = 1;
                
                pattern.listeners = MkvRecordSubscribeArray.append(
                		pattern.listeners, rhndl);
                
            } else { 
            	if (Bits.contains(rhndl.getSubscribeMask(), fMask))
            		return 0;
            		
	            int tmpMask[] = SIntArrayPool.popz(fMask.length);
	            
	            try {
	                Bits.or(fMask, tmpMask);
	                filterUnsubscribe(pattern, fMask);
	                
	                if (Bits.isEmpty(fMask))
	                    res = 0;
	                else
	                    res = 2;
	                
	                Bits.or(tmpMask, rhndl.getSubscribeMask());
	                
	                resetFull = true;
	
	            } finally {
	                SIntArrayPool.push(tmpMask);
	            }
            }
        }
        
        // Every record currently published under the pattern gets the listener's whole mask added
        // to its subscribedFields and a snapshot sent to this listener; the list is walked from
        // its end.
        ArrayList snapshots = mkv.getPublishManager().getPattern(pattern);
        MkvSupplyNotify temp = popTmpSupply();
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            MkvRecord rec = (MkvRecord)snapshots.get(i);
            addSubscribedFields(rec, rhndl.getSubscribeMask());
            if (resetFull) {
            	rhndl.setFull(rec, false);
            }
            notify(rec, temp, rhndl, null, true);
        }
        pushTmpSupply(temp);
        snapshots.clear();
        snapshots = null;

        return res;
    }

    /**
     * Narrows iMask to fields some listener wants: the union of all listener masks is built in a
     * zeroed pooled array and ANDed into iMask. With no listeners iMask is zeroed. Example:
     * listeners {0} and {2} turn iMask {0,1,2} into {0,2}.
     */
    synchronized void filterSubscribe(MkvRecord record, int[] iMask)
    {    	
        if (record.listeners == null) {
            Bits.clear(iMask, 0);
            return;
        }
        
        MkvRecordSubscribe lners[] = record.listeners; 
        int mergeMask[] = SIntArrayPool.popz(iMask.length);
        
        for (int i = lners.length - 1; i >= 0; i--) {
            MkvRecordSubscribe chndl = lners[i];
            Bits.or(chndl.getSubscribeMask(), mergeMask);
        }
        
        Bits.and(mergeMask, iMask);
        SIntArrayPool.push(mergeMask);
    }

    /**
     * Clears from iMask every field any listener holds, leaving the fields nobody wants. Example:
     * iMask {0,1,2,3} with listeners {0,1} and {2} becomes {3}. A null listeners array leaves
     * iMask unchanged.
     */
    synchronized void filterUnsubscribe(MkvRecord record, int[] iMask)
    {
        if (record.listeners == null) {
            return;
        }
        
        MkvRecordSubscribe lners[] = record.listeners; 
        for (int i = lners.length - 1; i >= 0; i--) {
            MkvRecordSubscribe chndl = lners[i];
            Bits.notAnd(chndl.getSubscribeMask(), iMask);
        }
    }

    /**
     * Unlike the record version, this ORs every listener mask into iMask, so iMask grows to
     * include the union; with no listeners it is left as it is. It takes no lock of its own.
     */
    void filterSubscribe(MkvPattern pattern, int[] iMask)
    {    	
        if (pattern.listeners == null) {
            return;
        }
        
        MkvRecordSubscribe lners[] = pattern.listeners; 
        for (int i = lners.length - 1; i >= 0; i--) {
            MkvRecordSubscribe chndl = lners[i];
            Bits.or(chndl.getSubscribeMask(), iMask);
        }
    }

    synchronized void filterUnsubscribe(MkvPattern pattern, int[] iMask)
    {
        // A null pattern is accepted, which is what record.getPattern() can return when
        // del(MkvRecord, ...) passes it in.
        if (pattern == null || pattern.listeners == null) {
            return;
        }
        
        MkvRecordSubscribe lners[] = pattern.listeners; 
        for (int i = lners.length - 1; i >= 0; i--) {
            MkvRecordSubscribe chndl = lners[i];
            Bits.notAnd(chndl.getSubscribeMask(), iMask);
        }
    }

    /**
     * Returns 0 when the listener is unknown or nothing must be released remotely, 1 when fields
     * must be unsubscribed and no listener remains, and 2 when fields must be unsubscribed while
     * other listeners stay; iMask is narrowed in place to those fields.
     */
    int del(MkvRecord record, int[] iMask, MkvRecordListener hndl)
    {
        // subfiltermask is borrowed before the lock and returned in the finally block, which also
        // runs on the early return paths.
        int subfiltermask[] = SIntArrayPool.popz(iMask.length);
        try {

            synchronized (this) {

            	MkvRecordSubscribe rhndl = MkvRecordSubscribeArray.find(record.listeners, hndl); 
            	
                if (rhndl == null) 
                    return 0;
                
                // Restricts iMask to fields this listener actually holds, so a request for {1,5}
                // by a listener on {1,2} becomes {1}; the next step removes {1} from the listener,
                // leaving {2}.
                Bits.and(rhndl.getSubscribeMask(), iMask);
                
                Bits.notAnd(iMask, rhndl.getSubscribeMask());

                // A listener with no fields left is dropped from both the listeners array and
                // recLners.
                if (Bits.isEmpty(rhndl.getSubscribeMask())) {
                	
                	record.listeners = MkvRecordSubscribeArray.remove(record.listeners, rhndl);
                    recLners.delete(hndl, record);
                    rhndl = null;

                }

                // Fields still held by other record listeners stay subscribed.
                filterUnsubscribe(record, iMask);

                // subfiltermask starts as a copy of iMask and is further filtered against the
                // pattern's listeners, so the finally block releases from subscribedFields only
                // fields neither record nor pattern listeners hold; iMask itself and the return
                // code ignore pattern listeners.
                Bits.or(iMask, subfiltermask);

                filterUnsubscribe(record.getPattern(), subfiltermask);

                if (!Bits.isEmpty(iMask)) {
                    if (record.listeners == null)
                        return 1;
                    else
                        return 2;
                }

                return 0;
            }

        } finally {
        	// Runs outside the manager lock; removeSubscribedFields takes the record lock itself.
        	removeSubscribedFields(record, subfiltermask);
            SIntArrayPool.push(subfiltermask);
        }
    }

    /**
     * Same return codes as the record overload.
     */
    int del(MkvPattern pattern, int[] iMask, MkvRecordListener hndl)
    {
    	MkvRecordSubscribe rhndl=null;
        try {
        	
            synchronized (this) {
            	
            	rhndl = MkvRecordSubscribeArray.find(pattern.listeners, hndl); 
            	
                if (rhndl == null)
                    return 0;
                
                Bits.and(rhndl.getSubscribeMask(), iMask);
                Bits.notAnd(iMask, rhndl.getSubscribeMask());

                if (Bits.isEmpty(rhndl.getSubscribeMask())) {
                	
                	pattern.listeners = MkvRecordSubscribeArray.remove(pattern.listeners, rhndl);
                    patternLners.delete(hndl, pattern);
                    rhndl = null;
                }
                filterUnsubscribe(pattern, iMask);
                // Here subscribedFields is released inside the manager lock and without a further
                // cross-check.
                removeSubscribedFields(pattern, iMask);

                if (!Bits.isEmpty(iMask)) {
                    if (pattern.listeners == null)
                        return 1;
                    else
                        return 2;
                }

                return 0;
            }
            
        } finally {
        	// The published records are revisited only when the listener kept some fields: rhndl
        	// is null both when it was not found and when it was removed.
        	if (rhndl != null) {
        		ArrayList snapshots = mkv.getPublishManager().getPattern(pattern);
                int subfiltermask[] = SIntArrayPool.popz(iMask.length);
                synchronized (this) {
                	try {
	                    for (int i = snapshots.size() - 1; i >= 0; i--) {
				            // iMask is ORed back into subfiltermask on each pass, each record's
				            // own listeners then filter it, and the rest is released from that
				            // record's subscribedFields, with the record lock nested inside the
				            // manager lock.
				            Bits.or(iMask, subfiltermask);
				            MkvRecord rec = (MkvRecord)snapshots.get(i);
				            synchronized (rec) {
				            	filterUnsubscribe(rec, subfiltermask);
				            	removeSubscribedFields(rec, subfiltermask);
				            }
	                    }
                	} finally {
                		SIntArrayPool.push(subfiltermask);
                	}
				}
        	}
        }
    }

    /**
     * Detaches a record entirely: every listener's index entry is deleted, listeners and
     * subscribedFields are nulled, and each connection is disconnected.
     */
    synchronized void del(MkvRecord record)
    {
        if (record.listeners != null) {

            MkvRecordSubscribe lners[] = record.listeners; 

            for (int i = lners.length - 1; i >= 0; i--) {
                recLners.delete(lners[i].getObject(), record);
            }

            record.listeners = null;
        }

        synchronized (record) {
            record.subscribedFields = null;
            
            if (record.connections != null) {

                MkvRecordSubscribe lners[] = record.connections; 

                for (int i = lners.length - 1; i >= 0; i--) {
                	// Going through disconnectSubscription updates the local statistics and
                	// connSubs and fires an unsubscribe event for each connection.
                	disconnectSubscription((MkvConnection) lners[i].getObject(), record);
                }

                record.connections = null;
            }
        }
        
    }

    /**
     * Takes the manager lock and the pattern lock one after the other, not nested.
     */
    void del(MkvPattern pattern)
    {
        synchronized (this)
        {
	        if (pattern.listeners != null) {
	
	            MkvRecordSubscribe lners[] = pattern.listeners; 
	
	            for (int i = lners.length - 1; i >= 0; i--) {
	                patternLners.delete(lners[i].getObject(), pattern);
	            }
	
	            pattern.listeners = null;
	        }
        }

        synchronized (pattern) {
            pattern.subscribedFields = null;

            if (pattern.connections != null) {
                MkvRecordSubscribe lners[] = pattern.connections; 

                for (int i = lners.length - 1; i >= 0; i--) {    

					disconnectSubscription(
							(MkvConnection) lners[i].getObject(),
							pattern);
                }

                pattern.connections = null;
            }
        }
    }

    /**
     * Returns true only for the first listener of a chain, the case where a remote subscription is
     * needed; a listener already registered for the chain returns false with no change.
     */
    synchronized boolean add(MkvChain chain, MkvChainListener hndl)
    {
        if (!chainLners.add_unique(hndl, chain))
            return false;

        boolean res = (chain.listeners == null);
        chain.listeners = MkvChainListenerArray.append(chain.listeners,hndl);

        return res;
    }

    /**
     * Returns true when this removal left the chain with no listener; a listener not registered
     * for the chain returns false.
     */
    synchronized boolean del(MkvChain chain, MkvChainListener hndl)
    {
        if (chainLners.delete(hndl, chain)) {
        	chain.listeners = MkvChainListenerArray.remove(chain.listeners,hndl);
            return !isSubscribed(chain);
        }
        return false;
    }

    synchronized void del(MkvChain chain)
    {
        if (chain.listeners != null) {

            MkvChainListener lners[] = chain.listeners; 

            for (int i = lners.length - 1; i >= 0; i--) {
                MkvChainListener hndl = lners[i];

                // Null entries in chain.listeners are skipped.
                if (hndl != null) {
                    chainLners.delete(hndl, chain);
                }
            }
            
            chain.listeners = null;
        }
        synchronized (chain) {
            if (chain.connections != null) {
                MkvRecordSubscribe lners[] = chain.connections; 
                for (int i = lners.length - 1; i >= 0; i--) {
                	disconnectSubscription((MkvConnection) lners[i].getObject(), chain);
                }
                chain.connections = null;
            }
        }
    }

    /* per-thread pool of reusable supply notifications */
    private final static ThreadLocal tmpSupply = new ThreadLocal() {

	    // Each thread starts with its own empty stack, so popTmpSupply and pushTmpSupply need no
	    // locking.
	    protected synchronized Object initialValue() {
		    return new ArrayList();
	    }
    };

    /**
     * Reuses the top of the calling thread's stack, or creates a new MkvSupplyNotify when the
     * stack is empty.
     */
    final static MkvSupplyNotify popTmpSupply() {
    	ArrayList stack = (ArrayList)tmpSupply.get();
    	if (stack.isEmpty())
    		return new MkvSupplyNotify();
    	else
    		return (MkvSupplyNotify) stack.remove(stack.size()-1);
    }

    /**
     * Clears the object and keeps it only while the stack holds fewer than 10; the caller must not
     * use s after pushing it.
     */
    final static void pushTmpSupply(MkvSupplyNotify s) {
    	ArrayList stack = (ArrayList)tmpSupply.get();
    	if (stack.size() < 10) {
    		s.clear();
    		stack.add(s);
    	}
    }

    /**
     * Only listeners implementing MkvRecordListenerExt get onUnpublish; any Throwable from one is
     * logged at level 100 when that level is enabled and the loop goes on.
     */
    final void notifyRecordUnpublish(MkvRecord rec, MkvRecordSubscribe[] lners)
    {
		if (lners != null) {
			for (int i = 0; i < lners.length; i++) {
				if (lners[i].getObject() instanceof MkvRecordListenerExt) {
					try {
						((MkvRecordListenerExt)lners[i].getObject()).onUnpublish(rec);
					} catch (Throwable t) {
						
						if (mkv.checkLog(100)) {
			                mkv.log.add(
                                    100,
                                    "PSH:ERROR Exception in user-defined listener",
                                    t);
		                }
						
					}
				}
			}
		}
    }
    
    final void notifyRecordUnpublish(MkvRecord rec)
    {
    	// Pattern listeners are told before the record's own listeners, the same order notify
    	// uses.
    	MkvPattern pat = rec.getPattern();
    	if (pat != null) {
    		notifyRecordUnpublish(rec, pat.listeners);
    	}
    	
    	notifyRecordUnpublish(rec, rec.listeners);
    }
    
    /**
     * Fans one update out in three stages sharing one MkvSupplyNotify: data supply listeners, then
     * pattern listeners, then record listeners. A null supplyMask sends nothing, and the pooled
     * object goes back in finally even if a stage throws.
     */
    final void notify(MkvRecord rec, int[] supplyMask, boolean snapshot)
    {
    	if (supplyMask == null)
    		return;
    	
        MkvSupplyNotify tonotify = null;
        try {
	        Object datasupply[] = mkv.getEventDispatcher().getDataSupplies();

	        if (datasupply != null && datasupply.length > 0) {

		        if (tonotify == null)
			        tonotify = popTmpSupply();

		        // Data supply listeners get the supply mask as both supply and subscribe mask, so
		        // they see every supplied field; when prepare_notify returns false none of them is
		        // called.
		        if (rec.prepare_notify(tonotify, supplyMask, supplyMask, snapshot))  {
			        for (int i = 0; i < datasupply.length; i++) {
				        try {
					        ((MkvDataSupplyListener) datasupply[i])
							        .onRecordSupply(rec, tonotify);
				        } catch (Throwable t) {
					
					        if (mkv.checkLog(100)) {
			                    mkv.log.add(
                                        100,
                                        "PSH:ERROR Exception in user-defined listener",
                                        t);
			                }
					
				        }
			        }
		        }
		
	        }

	        MkvPattern pat = rec.getPattern();
	        if (pat != null) {
	            MkvRecordSubscribe lners[] = pat.listeners; 
	            if (lners != null) {
		            if (tonotify == null)
			            tonotify = popTmpSupply();
			        for (int i = 0; i < lners.length; i++) {
				        /* first send the updates from the pattern */
				        notify(rec, tonotify, lners[i], supplyMask, snapshot);
			        }
	            }
	        }
	
	        MkvRecordSubscribe lners[] = rec.listeners; 
	        if (lners != null) {
		        if (tonotify == null)
			        tonotify = popTmpSupply();
		
		        for (int i = 0; i < lners.length; i++) {
			        /* then the updates from the record */
			        notify(rec, tonotify, lners[i], supplyMask, snapshot);
		        }
	        }
        } finally {
        	if (tonotify != null)
        		pushTmpSupply(tonotify);
        }

    }
    
    /**
     * Sends one listener its share: prepare_notify filters by the listener's mask, and a false
     * result or null listener means no call. When rec.cacheContains(subscribeMask) holds, the
     * update is full; the first full update for this handle on this record is upgraded to a
     * snapshot of its whole mask and setFull records that, until setFull(rec, false) resets it.
     */
    final void notify(MkvRecord rec, MkvSupplyNotify tonotify, MkvRecordSubscribe chndl, int[] supplyMask, boolean snapshot)
    {
        MkvRecordListener hndl = (MkvRecordListener) chndl.getObject();

        int[] subscribeMask = chndl.getSubscribeMask();
            	
        if ((hndl != null) && rec.prepare_notify(tonotify, supplyMask, subscribeMask, snapshot)) {
            try {
                if (rec.cacheContains(subscribeMask)) {
                    // full update
                	if (!chndl.isFull(rec)) {
                		chndl.setFull(rec, true); 
                		snapshot = true;
                		rec.prepare_notify(tonotify, subscribeMask, subscribeMask, snapshot);
                	}
                    
                    hndl.onFullUpdate(rec, tonotify, snapshot);
                } else {
                    // partial update
                    hndl.onPartialUpdate(rec, tonotify, snapshot);
                }

            } catch (Throwable t) {
					
				if (mkv.checkLog(100)) {
                    mkv.log.add(
                                    100,
                                    "PSH:ERROR Exception in user-defined listener",
                                    t);
                }
            }
        }
    }
    
    void notify(MkvChain chain, String record, int pos, MkvChainAction action)
    {
        	
        // notify the GlobalEventListener
        MkvChainListener hndl;
        // Global event listeners are called first and, unlike the others, outside any try block,
        // so an exception from one propagates to the caller; data supply and chain listeners
        // follow with their Throwables logged at level 100.
        for (GlobalEventListener g : this.mkv.getGlobalEventListners()){
            g.onSupply(chain, record, pos, action);
        }
        Object datasupply[] = mkv.getEventDispatcher().getDataSupplies();

        if (datasupply != null && datasupply.length > 0) {
	        for (int i = 0; i < datasupply.length; i++) {
                try {
		            ((MkvDataSupplyListener) datasupply[i]).onChainSupply(chain,
			            record, pos, action);
                } catch (Throwable t) {
			
                    if (mkv.checkLog(100)) {
	                    mkv.log.add(
                                    100,
                                    "PSH:ERROR Exception in user-defined listener",
                                    t);
	                }
			
		        }
	        }
        }

            MkvChainListener lners[] = chain.listeners; 
            // A chain without listeners ends here, after the global and data supply listeners were
            // told.
            if (lners == null) return;
            for (int i = 0; i < lners.length; i++) {
                hndl = lners[i];
    			
                if (hndl != null) {
                    try {
    					
                        hndl.onSupply(chain, record, pos, action);
    					
                    } catch (Throwable t) {
    					
    					if (mkv.checkLog(100)) {
                            mkv.log.add(
                                        100,
                                        "PSH:ERROR Exception in user-defined listener",
                                        t);
                        }
    					
    				}
                }
            }


    }

    /**
     * One connSubs entry: the subscribed object and the time the entry was created.
     */
    static final class ConnectionSubscribe
    {
        final MkvObject object;
        final long timestamp;

        ConnectionSubscribe(final MkvObject object) {
            this.object = object;
            this.timestamp = System.currentTimeMillis();
        }

        public long getTimestamp() {
            return timestamp;
        }

        public MkvObject getObject() {
            return object;
        }

        /**
         * Equality and hash use only the object, so a fresh ConnectionSubscribe built for delete
         * matches the stored entry whatever its timestamp.
         */
        public boolean equals(Object o) {
            final ConnectionSubscribe that = (ConnectionSubscribe) o;
            return this.object.equals(that.object);
        }

        public int hashCode() {
            return object.hashCode();
        }
    }

    /**
     * One event object reused for every subscribe notification; it is updated, dispatched and
     * cleared while holding this manager's lock, so its contents do not outlive each call.
     */
    private final SubscribeEventImpl sub_evt  = new SubscribeEventImpl();
    /**
     * Maps each MkvConnection to the ConnectionSubscribe entries of the records, patterns and
     * chains it subscribes to.
     */
    private final IndexedArray connSubs = new IndexedArray();

    /**
     * Replays every current connection subscription to one listener as subscribe events, each
     * carrying the time its entry was created.
     */
    synchronized void subscribeDownload(final MkvSubscribeListener lner) {
        Iterator kit = connSubs.getKeys().iterator();
        MkvConnection conn;
        try {
            while (kit.hasNext()) {
                conn = (MkvConnection)kit.next();

                Iterator vit = connSubs.getValues(conn).iterator();

                while(vit.hasNext()) {
                    ConnectionSubscribe csub = (ConnectionSubscribe)vit.next();
                    sub_evt.update(conn, csub.getObject(), csub.getTimestamp());
                    lner.onSubscribe(sub_evt);
                }
            }
        } finally {
            sub_evt.clear();
        }
    }

    final void removeConnection(final MkvConnection c) {
        Collection objs;
        
        synchronized (this) {
            // All entries of the connection are removed in one step under the lock; each object is
            // then disconnected outside it.
            objs = connSubs.removeKeyAsCollection(c);
        }

        if (objs != null) {
            Iterator it = objs.iterator();

            while (it.hasNext()) {
                ConnectionSubscribe csub = (ConnectionSubscribe) it.next();

                MkvObject o = csub.getObject();
                
                // Dispatch by object type code; codes other than chain, record and pattern are
                // skipped but still get the unsubscribe event below.
                switch (o.getMkvObjectType().intValue())
    			{
    				case MkvObjectType.CHAIN_code:
    					disconnectSubscription(c, (MkvChain)o);
    					break;
    				case MkvObjectType.RECORD_code:
    					disconnectSubscription(c, (MkvRecord)o);
    					break;
    				case MkvObjectType.PATTERN_code:
    					disconnectSubscription(c, (MkvPattern)o);
    					break;
    				default:
    					break;
                }

                mkv.getEventDispatcher().evSubscribe(o, false);
            }

            objs.clear();
            objs = null;
        }
    }

    /**
     * Collapses the masks of every connection on the record into mask, under the record lock.
     */
    final void getConnectionSubscription(final MkvRecord r, final int[] mask) {
       synchronized (r) {

            MkvRecordSubscribeArray.collapseMask(r.connections, mask);
        }
    }

    final void getConnectionSubscription(final MkvPattern p, final int[] mask) {
    	synchronized (p) {

    		MkvRecordSubscribeArray.collapseMask(p.connections, mask);
    	}
    }
    
    /**
     * Returns true when the connection is new for the pattern. tmp holds the union of all
     * connection masks; counting its bits before and after ORing in the request gives the newly
     * covered fields, e.g. connections on {0,1} and a request for {1,2} give 2 then 3, so 1 field
     * is added.
     */
    final boolean addSubscription(final MkvConnection c, final MkvPattern p, final int[] mask) {
    	int tmp[] = SIntArrayPool.popz(mask.length);
        final int before, after;
        boolean res;
        try {
            synchronized (p) {
                MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(p.connections,c);
                
                MkvRecordSubscribeArray.collapseMask(p.connections, tmp);
                before = Bits.cntbitset(tmp);
                Bits.or(mask, tmp);
                after = Bits.cntbitset(tmp);

                if (sub == null) {
                    // tmp already contains mask, so ANDing mask into it leaves exactly the
                    // request; it is cloned because tmp returns to the pool.
                    Bits.and(mask, tmp);
                    sub = new MkvPatternSubscribe(c, tmp.clone());
                    
                    // The subscribed-record counter rises only when the pattern gets its first
                    // connection.
                    if (p.connections == null)
                        mkv.getLocalStat().addSubscribedRec(false);
                    p.connections = MkvRecordSubscribeArray.append(p.connections, sub);
                    res = true;
                }
                else {
                    Bits.or(mask, sub.getSubscribeMask());
                    res = false;
                }
            }
        } finally {
            SIntArrayPool.push(tmp);
        }
        mkv.getLocalStat().addSubscribedFields(false, after - before);
        // connSubs and the subscribe event are updated after the pattern lock is released, and
        // only for a new connection.
        if (res) {
            synchronized (this) {
                ConnectionSubscribe csub = new ConnectionSubscribe(p);
                connSubs.add_unique(c, csub);
                
                try {
                    sub_evt.update(c, csub.getObject(), csub.getTimestamp());
                    mkv.getEventDispatcher().evSubscribe(sub_evt, true);
                } finally {
                    sub_evt.clear();
                }
            }
        }
        return res;
    }

    /**
     * Same steps and statistics as the pattern overload, for a record and an MkvRecordSubscribe
     * entry.
     */
    final boolean addSubscription(final MkvConnection c, final MkvRecord r, final int[] mask) {
        int tmp[] = SIntArrayPool.popz(mask.length);
        final int before, after;
        boolean res;
        try {
            synchronized (r) {

            	MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(r.connections,c);
                
            	MkvRecordSubscribeArray.collapseMask(r.connections, tmp);
                before  = Bits.cntbitset(tmp);
                Bits.or(mask, tmp);
                after   = Bits.cntbitset(tmp);

                if (sub == null) {
                    Bits.and(mask, tmp);
                    sub = new MkvRecordSubscribe(c, tmp.clone());
                    
                    if (r.connections == null)
                        mkv.getLocalStat().addSubscribedRec(false);
                    r.connections = MkvRecordSubscribeArray.append(r.connections, sub);
                    res = true;
                }
                else {
                    Bits.or(mask, sub.getSubscribeMask());
                    res = false;
                }
            }
        } finally {
            SIntArrayPool.push(tmp);
        }
        mkv.getLocalStat().addSubscribedFields(false, after - before);
        if (res) {
            synchronized (this) {
                ConnectionSubscribe csub = new ConnectionSubscribe(r);
                connSubs.add_unique(c, csub);
                
                try {
                    sub_evt.update(c, csub.getObject(), csub.getTimestamp());
                    mkv.getEventDispatcher().evSubscribe(sub_evt, true);
                } finally {
                    sub_evt.clear();
                }
            }
        }
        return res;
    }

    /**
     * Chains carry no field mask: a connection is recorded once with a null mask and no statistics
     * change.
     */
    final boolean addSubscription(final MkvConnection conn, final MkvChain ch) {
        boolean res = false;
        synchronized (ch) {
            MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(ch.connections,conn);
            if (sub == null) {
                sub = new MkvRecordSubscribe(conn, null);
                ch.connections = MkvRecordSubscribeArray.append(ch.connections, sub);
                res = true;
            }
        }
        if (res) {
            synchronized (this) {
                ConnectionSubscribe csub = new ConnectionSubscribe(ch);
                connSubs.add_unique(conn, csub);

                try {
                    sub_evt.update(conn, csub.getObject(), csub.getTimestamp());
                    mkv.getEventDispatcher().evSubscribe(sub_evt, true);
                } finally {
                    sub_evt.clear();
                }
            }
        }
        return res;
    }

    /**
     * Clears the given fields from this connection's mask and drops the connection once its mask
     * is empty, returning true only then. The field statistic falls by the union size before minus
     * after, e.g. a union {0,1,2} that becomes {0,1} removes 1.
     */
    final boolean removeSubscription(final MkvConnection c, final MkvPattern p, final int[] mask) {
    	
    	boolean res = false;
        synchronized (p) {
            MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(p.connections, c); 
            
            if (sub != null) {
                int tmp[] = SIntArrayPool.popz(mask.length);
                try {
                    MkvRecordSubscribeArray.collapseMask(p.connections, tmp);
                    int before = Bits.cntbitset(tmp);
                    Bits.notAnd(mask, sub.getSubscribeMask());

                    if (Bits.isEmpty(sub.getSubscribeMask())) {
                        res = true;
                        
                        p.connections = MkvRecordSubscribeArray.remove(p.connections, sub);
                        
                        if (p.connections == null)
                            mkv.getLocalStat().removeSubscribedRec(false);
                    }
                    // tmp is zeroed before collapsing again, so the after count reflects only the
                    // remaining connections.
                    Bits.clear(tmp, 0);
                    MkvRecordSubscribeArray.collapseMask(p.connections, tmp);
                    int after  = Bits.cntbitset(tmp);
                    mkv.getLocalStat().removeSubscribedFields(false, before - after);
                } finally {
                    SIntArrayPool.push(tmp);
                }
            }
        }
        if (res) {
            synchronized (this) {
                ConnectionSubscribe csub = new ConnectionSubscribe(p);
                connSubs.delete(c, csub);
                try {
                    sub_evt.update(c, csub.getObject(), csub.getTimestamp());
                    mkv.getEventDispatcher().evSubscribe(sub_evt, false);
                } finally {
                    sub_evt.clear();
                }
            }
        }
        return res;
    }

    /**
     * Same steps as the pattern overload, under the record lock.
     */
    final boolean removeSubscription(final MkvConnection c, final MkvRecord r, final int[] mask) {
    	
    	boolean res = false;
        synchronized (r) { 
            MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(r.connections, c); 
            
            if (sub != null) {
                int tmp[] = SIntArrayPool.popz(mask.length);
                try {
                	MkvRecordSubscribeArray.collapseMask(r.connections, tmp);
                    int before = Bits.cntbitset(tmp);
                    Bits.notAnd(mask, sub.getSubscribeMask());

                    if (Bits.isEmpty(sub.getSubscribeMask())) {
                        res = true;
                        
                        r.connections = MkvRecordSubscribeArray.remove(r.connections, sub);
                        
                        if (r.connections == null)
                            mkv.getLocalStat().removeSubscribedRec(false);
                    }
                    Bits.clear(tmp, 0);
                    MkvRecordSubscribeArray.collapseMask(r.connections, tmp);
                    int after  = Bits.cntbitset(tmp);
                    mkv.getLocalStat().removeSubscribedFields(false, before - after);
                } finally {
                    SIntArrayPool.push(tmp);
                }
            }
        }
        if (res) {
            synchronized (this) {
                ConnectionSubscribe csub = new ConnectionSubscribe(r);
                connSubs.delete(c, csub);
                try {
                    sub_evt.update(c, csub.getObject(), csub.getTimestamp());
                    mkv.getEventDispatcher().evSubscribe(sub_evt, false);
                } finally {
                    sub_evt.clear();
                }
            }
        }
        return res;
    }

    /**
     * Removes the connection whatever fields it holds; when it was the last, the whole former
     * union is subtracted from the statistics. The finally block deletes the connSubs entry and
     * fires an unsubscribe event on both returns, including when no entry was found.
     */
    final boolean disconnectSubscription(final MkvConnection c, final MkvRecord r) {
        try {
            synchronized (r) {
                MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(r.connections,c); 
                if (sub == null) return false;
                int tmp[] = SIntArrayPool.popz(sub.getSubscribeMask().length); 
                try {
                	
                	MkvRecordSubscribeArray.collapseMask(r.connections, tmp);
                    int before = Bits.cntbitset(tmp);
                    r.connections = MkvRecordSubscribeArray.remove(r.connections, sub);
                    if (r.connections == null) {
                        mkv.getLocalStat().removeSubscribedRec(false);
                        mkv.getLocalStat().removeSubscribedFields(false, before);
                    }
                    else {
                        Bits.clear(tmp, 0);
                        MkvRecordSubscribeArray.collapseMask(r.connections, tmp);
                        int after  = Bits.cntbitset(tmp);
                        mkv.getLocalStat().removeSubscribedFields(false, before - after);
                    }
                } finally {
                    SIntArrayPool.push(tmp);
                }
                return true;
            }
        } finally {
            synchronized (this) {
                ConnectionSubscribe csub = new ConnectionSubscribe(r);
                connSubs.delete(c, csub);
                try {
                    sub_evt.update(c, csub.getObject(), csub.getTimestamp());
                    mkv.getEventDispatcher().evSubscribe(sub_evt, false);
                } finally {
                    sub_evt.clear();
                }
            }
        }
    }

    /**
     * Same steps as the record overload, under the pattern lock.
     */
    final boolean disconnectSubscription(final MkvConnection c, final MkvPattern p) {
    	try {
    		synchronized (p) {
    			MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(p.connections,c);
    			if (sub == null) return false;
    			int tmp[] = SIntArrayPool.popz(sub.getSubscribeMask().length); 
    			try {
    				MkvRecordSubscribeArray.collapseMask(p.connections, tmp);
    				int before = Bits.cntbitset(tmp);
    				p.connections = MkvRecordSubscribeArray.remove(p.connections, sub);
    				if (p.connections == null) {
    					mkv.getLocalStat().removeSubscribedRec(false);
    					mkv.getLocalStat().removeSubscribedFields(false, before);
    				}
    				else {
    					Bits.clear(tmp, 0);
    					MkvRecordSubscribeArray.collapseMask(p.connections, tmp);
    					int after  = Bits.cntbitset(tmp);
    					mkv.getLocalStat().removeSubscribedFields(false, before - after);
    				}
    			} finally {
    				SIntArrayPool.push(tmp);
    			}
    			return true;
    		}
    	} finally {
    		synchronized (this) {
    			ConnectionSubscribe csub = new ConnectionSubscribe(p);
    			connSubs.delete(c, csub);
    			try {
    				sub_evt.update(c, csub.getObject(), csub.getTimestamp());
    				mkv.getEventDispatcher().evSubscribe(sub_evt, false);
    			} finally {
    				sub_evt.clear();
    			}
    		}
    	}
}

    /**
     * Unlike the record and pattern versions this method is synchronized, so the manager lock is
     * held while the chain lock is taken.
     */
    final synchronized boolean disconnectSubscription(final MkvConnection c, final MkvChain ch) {
        try {
            synchronized (ch) {
                MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(ch.connections,c);
                if (sub != null) {
                    ch.connections = MkvRecordSubscribeArray.remove(ch.connections, sub);
                    return true;
                }
            }
            return false;
        } finally {
            synchronized (this) {
                ConnectionSubscribe csub = new ConnectionSubscribe(ch);
                connSubs.delete(c, csub);
                try {
                    sub_evt.update(c, csub.getObject(), csub.getTimestamp());
                    mkv.getEventDispatcher().evSubscribe(sub_evt, false);
                } finally {
                    sub_evt.clear();
                }
            }
        }
    }

    /**
     * Returns null for a stopped connection, or when it has neither a direct mask nor a pattern
     * mask; otherwise an SIntArrayPool array holding the direct mask ORed with the connection's
     * mask for the record's pattern.
     */
    final int[] getSubscription(final MkvConnection c, final MkvRecord r) {

        if (c.stopped) return null;

        int tmask[] = null;
        int sub_mask[] = null;

        synchronized (r) {
            MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(r.connections,c); 

            if (sub != null) {
                sub_mask = sub.getSubscribeMask();
                if (sub_mask != null) {
                    tmask = SIntArrayPool.popz(sub_mask.length);
                    Bits.or(sub_mask, tmask);
                }
            }
        }

        // The pattern mask is read outside the record lock.
        int pat_mask[] = c.getPatternMask(r.getPattern());
        if (pat_mask != null) {
            if (tmask == null) {
                tmask = SIntArrayPool.popz(pat_mask.length);
            }
            Bits.or(pat_mask, tmask);
        }

        return tmask;
    }

    /**
     * Only the direct subscription counts for a pattern.
     */
    final int[] getSubscription(final MkvConnection c, final MkvPattern p) {

        if (c.stopped) return null;

        int tmask[] = null;
        int sub_mask[] = null;

        synchronized (p) {
            MkvRecordSubscribe sub = MkvRecordSubscribeArray.find(p.connections,c);

            if (sub != null) {
                sub_mask = sub.getSubscribeMask();
                if (sub_mask != null) {
                    tmask = SIntArrayPool.popz(sub_mask.length);
                    Bits.or(sub_mask, tmask);
                }
            }
        }

        return tmask;
    }

    /**
     * A stopped connection never counts; otherwise a direct entry or a pattern mask for the
     * record's pattern is enough.
     */
    final boolean isSubscribed(final MkvConnection c, final MkvRecord r) {

        if (c.stopped) return false;

        boolean result; 
        synchronized (r) {
            result = MkvRecordSubscribeArray.find(r.connections,c) != null
                || c.getPatternMask(r.getPattern()) != null;
        }

        return result;
    }

    /**
     * Returns whether the connection has an entry on the chain; chains keep no mask to return.
     */
    final boolean getSubscription(final MkvConnection c, final MkvChain ch) {
        boolean result;
        synchronized (ch) {
        	result = MkvRecordSubscribeArray.find(ch.connections,c) != null;
        }
        return result;
    }

    final boolean hasConnectionSubscription(final MkvChain ch) {
        boolean result;
        synchronized (ch) {
        	result = (ch.connections != null) && (ch.connections.length > 0);
        }
        return result;
    }
}
