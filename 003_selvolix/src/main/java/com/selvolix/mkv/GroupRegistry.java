/*
 * Mirrors the group table as a map from integer group ID to MkvGroup, updated by action-coded
 * records through sendBytesWithOffset. Action 4 empties the map at snapshot start, 5 notifies the
 * shared idle waiter, and 1, 2 and 3 add, replace or remove a decoded group. A removal also
 * submits an entitlement cache change for that group name. All access locks on the map, and the
 * bulk readers return copies.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.bulkentitlements.BulkEntitlementManager;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp;
import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.registry.RecordSink;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class GroupRegistry
    implements RecordSink
{

	private HashMap groups = new HashMap();
	private final Mkv mkv;
	private final BulkEntitlementManager entitlementsLib;

	GroupRegistry(Mkv mkv, BulkEntitlementManager entitlementsLib)
	{
		this.mkv = mkv;
		this.entitlementsLib = entitlementsLib;
	}
	
    MkvGroup getGroup(int id)
    {
        MkvGroup group;
        synchronized (groups)
        {
            // The int is boxed to Integer, which matches the keys stored by the record handler.
            group = (MkvGroup) groups.get(id);
        }
        return group;
    }
    
    /**
     * Find the group with the given name, or null if there is none.
     */
    MkvGroup findGroupByName( String name ) {
    	synchronized (groups)
        {
    		Set entrySet = groups.entrySet(); 
    		for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
				Map.Entry tmpEntry = (Map.Entry)iterator.next();
				MkvGroup tmp = (MkvGroup) tmpEntry.getValue();
				// This is a linear scan under the lock. With duplicate names the first one reached
				// in HashMap order is returned, and a null name throws.
				if (name.equals (tmp.getName()))			
					return tmp;
			}
    		
        }
    	return null;
    }

    /**
     * Collect the groups whose ids are in the given collection.
     */
    Collection getGroupsByIds(Collection ids)
    {
        Map p;
        synchronized (groups)
        {
            p = new HashMap(groups);
        }
        // Filtering runs on a private copy, so ids must hold Integer values to match. The result
        // is that copy's values view and does not change with later updates.
        p.keySet().retainAll(ids);
        return p.values();
    }
    
    /**
     * All known groups.
     */
    Collection getAllGroups()
    {
        Collection c;
        synchronized (groups)
        {
            // Copying first means the returned values do not follow later changes to the registry.
            c = new HashMap(groups).values();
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
				synchronized (groups)
				{
					groups.clear();
				}
				return;
				
			// snapshot end
			case 5:
				this.mkv.getRegisterIdleWaiter().onGroupsIdleReceived();
				return;
			default:
				// Any decoding or processing failure is caught and ignored.
				try
				{
					MkvDBRecordReader rec = new MkvDBRecordReader(record);
					MkvGroup group = new MkvGroup(rec, mkv);
					switch (action)
					{
					case 1:
						Integer key = group.getID();
						synchronized (groups)
						{
							// A duplicate add is ignored and the existing group stays in place,
							// whereas action 2 replaces the entry unconditionally.
							if (groups.containsKey(key))
								return;
							groups.put(key, group);
						}
						break;
					case 2:
						synchronized (groups)
						{
							groups.put(group.getID(), group);
						}
						break;
					case 3:
						synchronized( groups) {
							groups.remove( Integer.valueOf(group.getID()) );
							// The task is submitted while the map lock is still held, after the
							// group has left the map.
							entitlementsLib
								.submitTask(new MkvEntitlementCacheChangeOp.EntityChangeOp(entitlementsLib,
										MkvEntitlementCacheChangeOp.EntityType.GROUP,
										group.getName()));
						}
						break;
					}
				}
				catch (Throwable e) {}
		}
	}
}
