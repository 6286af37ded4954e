package com.selvolix.tprm.robotframework.FunctionServer;

import com.selvolix.tprm.util.UtilDouble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/*
 * Encapsulates the set of members for looking up a function response in the FunctionServer response map
 */
public class FunctionResponseKey {

	/**
	 * This is the internal list, not a copy. Changing it alters the equality and hash of a key
	 * already stored in a map.
	 */
	public final ArrayList<Object> getMembers()
	{
		return mKeys;
	}
	
	public FunctionResponseKey(Object[] keys) 
	{
		
			mKeys.addAll(Arrays.asList(keys));
	}

	private ArrayList<Object> mKeys = new ArrayList<Object>();
	
	
    /**
     * The number of members: equals matches "2.5" with 2.5, so the members' own hashes can't be
     * used.
     */
    @Override
    public int hashCode() 
    {
        return mKeys.size();
    }



	@Override
    public boolean equals(Object obj) {

		// Members are compared by position. Numbers are compared with almostEqual, and toString is
		// compared only when almostEqual throws. A plain false from almostEqual is final.
		if (obj instanceof FunctionResponseKey) 
		{
			FunctionResponseKey reponseKey = (FunctionResponseKey)obj;
			
			ArrayList<Object> list = reponseKey.getMembers();

			if (list.size()!=mKeys.size())
			{
				return false;
			}
			
			// Use almost equal test if member is a double, otherwise string compare
			for(int idx = 0; idx < mKeys.size();idx++)
			{
				
				
				Object obj1 = list.get(idx);
				Object obj2 = mKeys.get(idx);
				boolean matchesMember=false;
				try
				{
					if (UtilDouble.almostEqual(obj1, obj2))
					{
						matchesMember = true;
					}
				}
				catch (Exception ex)
				{
					// if the objects cant be cast to doubles try string compare
					if (obj1.toString().equals(obj2.toString()))
					{
						matchesMember = true;
					}
				}
				
				if (!matchesMember)
				{
					return false;
				}
			}

			return true;

		}
		return false;

    }
	
	/**
	 * Each member is followed by ',', for example "a,1.5,".
	 */
	public String toString()
	{
		String str = "";
		Iterator<Object> iter = mKeys.iterator();
						
		while (iter.hasNext()) 
		{
			String val = iter.next().toString();
			str+= val;
			str += ",";

		}
		return str;
	}
	
}
