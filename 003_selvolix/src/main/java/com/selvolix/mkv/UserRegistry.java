/*
 * Mirrors the user table as a map from integer user ID to MkvUser, driven by action-coded records
 * through sendBytesWithOffset. Action 4 empties the map at snapshot start, 5 notifies the shared
 * idle waiter, and 1, 2 and 3 add, replace or remove a decoded user. A removal also queues an
 * entitlement cache change for that user name. Every access locks on the map, lookups by name scan
 * it, and the bulk readers return copies.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.bulkentitlements.BulkEntitlementManager;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp;
import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.registry.RecordSink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class UserRegistry
    implements RecordSink
{

	private HashMap users = new HashMap();
	private final Mkv mkv;
	private final BulkEntitlementManager entitlementsLib;

	UserRegistry(Mkv mkv, BulkEntitlementManager entitlementsLib)
	{
		this.mkv = mkv;
		this.entitlementsLib = entitlementsLib;
	}
	
    MkvUser getUser(int id)
    {
        MkvUser user;
        synchronized (users)
        {
            // The int is boxed to Integer to match the stored keys.
            user = (MkvUser) users.get(id);
        }
        return user;
    }
    
    MkvUser findUserByName( String name )
    {
    	synchronized (users)
        {
    		Set entrySet = users.entrySet(); 
    		for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
				Map.Entry tmpEntry = (Map.Entry)iterator.next();
				MkvUser tmp = (MkvUser) tmpEntry.getValue();
				// With duplicate names the first one reached in HashMap order is returned, and a
				// null name throws.
				if (name.equals (tmp.getName()))			
					return tmp;
			}
    		
        }
    	return null;
    }
    
    Collection getUsersByIds(Collection ids)
    {
        Map p;
        synchronized (users)
        {
            p = new HashMap(users);
        }
        // ids must contain Integer values to match. The filter runs on a private copy, whose
        // values view is returned.
        p.keySet().retainAll(ids);
        return p.values();
    }

    Collection getAllUsers()
    {
        Collection c;
        synchronized (users)
        {
            c = new ArrayList(users.values());
        }
        return c;
    }
    
	@Override
	public void sendBytes(int action, byte[]record) 
	{
	}
    
    @Override
    public void sendInt(String from, int flowtype)
    {
    }

    @Override
    public void sendString(String from)
    {
    }

	@Override
	public void sendBytesWithOffset(int action, int offset, byte[] record)
	{
		switch(action)
		{
			// snapshot begin
			case 4:
				synchronized (users)
				{
					users.clear();
				}
				return;
				
			// snapshot end
			case 5:
				this.mkv.getRegisterIdleWaiter().onUsersIdleReceived();
				return;
			default:
				// Failures are caught and their stack trace is printed, and the method then
				// returns normally.
				try
				{
					MkvDBRecordReader rec = new MkvDBRecordReader(record);
					MkvUser user = new MkvUser(rec, mkv);
					switch (action)
					{
					case 1:
						Integer key = user.getID();
						synchronized (users)
						{
							// A duplicate add is ignored, while action 2 replaces the entry
							// unconditionally.
							if (users.containsKey(key))
								return;
							users.put(key, user);
						}
						break;
					case 2:
						synchronized (users)
						{
							users.put(user.getID(), user);
						}
						break;
					case 3:
						synchronized (users)
						{
							users.remove( Integer.valueOf(user.getID()));
							// The task is submitted while the map lock is still held, once the
							// user has been removed.
							entitlementsLib
								.submitTask( new MkvEntitlementCacheChangeOp.EntityChangeOp(entitlementsLib,
											MkvEntitlementCacheChangeOp.EntityType.USER,
											user.getName()) );
						}
						break;
					}
				}
				catch (Throwable e) { e.printStackTrace(); }
		}
	}
}
