/*
 * Keeps a live map from component name to MkvComponent, fed by action-coded records arriving
 * through sendBytesWithOffset. Action 4 empties the map at snapshot start and action 5 tells the
 * shared idle waiter that the snapshot is complete. Actions 1, 2 and 3 decode a record to add,
 * replace or remove an entry, raising registered or unregistered component events. Every map
 * access locks on the map itself, events are dispatched after that lock is released, and readers
 * get copies.
 */
package com.selvolix.mkv;

import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.registry.RecordSink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

class ComponentRegistry
    implements RecordSink
{

	private HashMap components = new HashMap();
	private final Mkv mkv;

	ComponentRegistry(Mkv mkv)
	{
		this.mkv = mkv;
	}
	
    MkvComponent getComponent(String name)
    {
        MkvComponent component;
        synchronized (components)
        {
            component = (MkvComponent) components.get(name);
        }
        return component;
    }

    boolean isDataComponent(String name)
    {
        MkvComponent component;
        synchronized (components)
        {
            component = (MkvComponent) components.get(name);
        }
        // An unknown name gives false, and only types DM, DS and CS count as data components.
        return ( component == null ? false : (component.getType().equals("DM") || component.getType().equals("DS") || component.getType().equals("CS")) );
    }
	
    Collection getComponents()
    {
        ArrayList list;
        synchronized (components)
        {
            // Returning a copy lets callers iterate while incoming records keep changing the map.
            list = new ArrayList(components.values());
        }
        return list;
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
				synchronized (components)
				{
					components.clear();
				}
				return;
				
			// snapshot end
			case 5:
				this.mkv.getRegisterIdleWaiter().onComponentsIdleReceived();
				return;
				
			default:
				// Any failure while decoding the record or dispatching its event is caught and
				// dropped, and the method returns normally.
				try
				{
					MkvDBRecordReader rec = new MkvDBRecordReader(record);
					MkvComponent comp = new MkvComponent(rec, mkv);
					MkvComponent old_comp;
					switch (action)
					{
					case 1:
						synchronized (components)
						{
							// An existing name makes an add a no-op with no event. A new name is
							// stored and execution falls through into the update branch, which
							// stores it again and raises the registered event if its status
							// allows.
							if (components.containsKey(comp.getName()))
								return;
							components.put(comp.getName(), comp);
						}
					case 2:
						synchronized (components)
						{
							old_comp = (MkvComponent)components
									.put(comp.getName(), comp);
						}
						// Ok or Registered, in any letter case, counts as registered. For example,
						// a replacement with status Down over an Ok entry raises an unregistered
						// event carrying the old entry, while Down over Down raises none.
						if (comp.getStatus().equalsIgnoreCase("Ok") ||
								comp.getStatus().equalsIgnoreCase("Registered"))
						{
							mkv.getEventDispatcher().evComponent( comp, true );
						}
						else if (old_comp!=null &&
								(old_comp.getStatus().equalsIgnoreCase("Ok") ||
								old_comp.getStatus().equalsIgnoreCase("Registered")))
						{
							mkv.getEventDispatcher().evComponent( old_comp, false );
						}
						break;
					case 3:
						synchronized (components)
						{
							comp = (MkvComponent)components
								           .remove(comp.getName());
						}
						// Removing an unknown name yields null, so no event is raised.
						if (comp!=null)
						{
							mkv.getEventDispatcher().evComponent( comp, false );
						}
					}
				}
				catch (Throwable e) {}
		}
	}

		
}
