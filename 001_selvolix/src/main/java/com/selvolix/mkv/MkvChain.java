package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.OutputByteBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A chain is a List of record names; only String elements are accepted and null is refused.
 * Changes through the List methods are reported to local subscribers and to every outgoing
 * connection, unless edit mode is on.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * This class represent the MKV CHAIN type.
 * A CHAIN is a dinamic ordered list of RECORD's, Defined
 * by the RECORD names
 */
public class MkvChain extends MkvObject implements java.util.List
{
	private final String type;	// the RECORD types in the chain
	private boolean isEdit=false;// flag indicating if the chain is in edit
	private boolean isChanged=false;// flag indicating if the chain has changed during edit

	private byte  errcode;
	private MkvStringBuffer errstr;

	private boolean idle; // set for local chains at creation; cleared when a remote chain loses its last subscriber
	
	private final MkvChainDataSet chainDataSet;
	
	MkvChainListener[] listeners;
	MkvRecordSubscribe[] connections;

	/**
	 * Creates an MkvChain for the default Mkv instance and for the specified name
	 * and record type.
	 * This constructor shall be used for local chains.
	 */
	public MkvChain(String name, String type)
		throws MkvException
	{
		this(Mkv.getInstance_int(), name, type, false);
	}
	
	/**
	 * Creates an MkvChain with the specified unique property
	 * for the default Mkv instance and for the specified name and record type.
	 */
	public MkvChain(String name, String type, boolean unique)
		throws MkvException
	{
		this(Mkv.getInstance_int(), name, type, unique);
	}

	/**
	 * Creates a MkvChain for the specified Mkv instance, name and type.
	 * This constructor shall be used for local chains.
	 */
	MkvChain(Mkv mkv, String name, String type)
		throws MkvException
	{
		this(mkv, name, type, false);
	}
	
	/**
	 * Creates a MkvChain for the specified Mkv instance, name and type.
	 * with the specified unique property
	 */
	MkvChain(Mkv mkv, String name, String type, boolean unique)
		throws MkvException
	{
		this(mkv, name, mkv.getProperties().component_name,
				mkv.getProperties().component_name, type, MkvObject.getTimeStamp(), unique);
	}

	/**
	 * Creates a MkvChain for the specified Mkv instance, name, type, publisher component name,
	 * originator component name and creation time. This constructor shall be used for remote
	 * chains.
	 */
	MkvChain(Mkv mkv, String name, String from, String orig, String type, int ts)
	throws MkvException
	{
		this (mkv, name, from, orig, type, ts, false);
	}
	
	/**
	 * Creates a MkvChain for the specified Mkv instance, name, type, publisher
	 * component name, originator component name, creation time and unique property.
	 * This constructor shall be used for remote chains.
	 */
	MkvChain(Mkv mkv, String name, String from, String orig, String type, int ts, boolean unique)
	throws MkvException
	{
		super(mkv,name,from,orig,MkvObjectType.CHAIN,ts);
		if (type==null)
			throw new NullPointerException();
		this.type = type;
		if (isLocal())
			idle = true;
		
		// A routing instance keeps records in a plain list and ignores the unique flag, so
		// isUnique is then always false. Otherwise an indexed set enforces uniqueness when asked.
		if(mkv.isRouting())
			chainDataSet = new SimpleChainDataSet();
		else
			chainDataSet = new IndexedChainDataSet(unique);
	}
	
	/**
	 * Appends the specified element to the end of
	 * the chain.
	 */
	public boolean add(Object o)
	{
		// Remote chains cannot be changed through the public List methods.
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (o==null)
			throw new NullPointerException();
		if (!(o instanceof String))
			throw new ClassCastException();
		
		boolean res;
		// Every mutator nests the publish manager, the subscribe manager and then this chain in
		// this same order; taking them in another order elsewhere can deadlock against these
		// paths.
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					// The record goes at the current end, so the APPEND position is the new size
					// minus one: a chain of 3 becomes 4 and reports position 3.
					res = chainDataSet.add(chainDataSet.size(), (String)o);

					if(res)
					{
						SetStatistics();
		
						if(isEdit)
							isChanged = true;
						else
							supplyChainAction((String) o, chainDataSet.size() - 1, MkvChainAction.APPEND);
					}
				}
			}
		}
				
		return res;
	}

	/**
	 * Inserts the specified element at the specified position in the chain
	 */
	public void add(int index, Object o)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (o==null)
			throw new NullPointerException();
		if (!(o instanceof String))
			throw new ClassCastException();

		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					// Out-of-range indices throw here, before statistics or notifications happen.
					chainDataSet.add(index, (String)o);

					SetStatistics();
					if (isEdit)
						isChanged = true;
					else
						supplyChainAction((String)o, index, MkvChainAction.INSERT);
				}
			}
		}
	}

	/**
	 * Appends all elements in the specified Collection to the end of the chain,
	 * in the order that they are returned by the specified Collection's Iterator.
	 */
	public boolean addAll(Collection c)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (c==null)
			throw new NullPointerException();
		// An empty collection changes nothing and sends no notification.
		if (c.size()==0)
			return false;
	
		boolean res;
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					res = chainDataSet.addAll(chainDataSet.size(), c);

					if(res)
					{
						SetStatistics();
						if (isEdit)
							isChanged = true;
						else
							supplyChainSet(false);
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * Inserts the specified Collection of elements at the specified position
	 * in the chain.
	 */
	public boolean addAll(int index, Collection c)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (c==null)
			throw new NullPointerException();
		
		boolean res;
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					// The data set checks every element for null and String type before inserting,
					// so the casts below cannot fail once this succeeds.
					res = chainDataSet.addAll(index, c);

					if(res)
					{
						SetStatistics();
						if (isEdit)
							isChanged = true;
						else
						{
							// Each element is reported at consecutive positions starting at index:
							// three elements inserted at 2 report INSERT at 2, 3 and 4, followed
							// by one full non-snapshot SET.
							Iterator i = c.iterator();
							while(i.hasNext())
								supplyChainAction((String)i.next(), index++, MkvChainAction.INSERT);
							
							supplyChainSet(false);
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Replaces the element at the specified position
	 * in the chain with the specified element.
	 */
	public Object set(int index, Object element)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (element==null)
			throw new NullPointerException();
		if (!(element instanceof String))
			throw new ClassCastException();

		String oldRec;
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					oldRec = chainDataSet.set(index, (String)element);

					SetStatistics();
					if (isEdit)
						isChanged = true;
					else
						supplyChainSet(false); 
				}
			}
		}
		
		return oldRec;
	}

	/**
	 * Removes the element at the specified position in
	 * the chain,  shifting any subsequent elements to the left
	 */
	public Object remove(int index)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
				
		String res;
	
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					res = chainDataSet.remove(index);

					SetStatistics();

					if (isEdit)
						isChanged = true;
					else
						supplyChainAction(res, index, MkvChainAction.DELETE);
				}
			}
		}

		return res;
	} 

	/**
	 * Removes all occurrences, if any, of the specified element
	 * from this chain.
	 */
	public boolean remove(Object o)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (o==null || !(o instanceof String))
			return false;
		
		boolean res;
		
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					// Positions are those the occurrences held before removal, in ascending order:
					// removing A from [A, B, A] reports DELETE at 0 and then at 2.
					List removedPosList = chainDataSet.removeByName((String)o);
					
					if(removedPosList.size() > 0)
					{
						SetStatistics();
						if (isEdit)
							isChanged = true;
						else 
						{
							for (int i=0; i<removedPosList.size(); i++)
								supplyChainAction((String)o, (Integer)removedPosList.get(i), MkvChainAction.DELETE);
						}
					}
					res = removedPosList.size() > 0;
				}
			}
		}
		
		return res;
	}

	/**
	 * Removes all elements from this chain that are contained
	 * in the specified Collection.
	 */
	public boolean removeAll(Collection c)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (c==null)
			throw new NullPointerException();
		if (c.size()==0)
			return false;
	
		boolean res;
		
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					res = chainDataSet.removeAll(c);
					
					if (res)
					{
						SetStatistics();
						if (isEdit)
							isChanged = true;
						else if(chainDataSet.isEmpty())
							supplyChainAction(null, 0, MkvChainAction.RESET); 
						else
							supplyChainSet(true);
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * Retains elements in this chain that are contained in the
	 * specified Collection. Removes from this List all elements 
	 * that are not contained in the specified Collection.
	 */
	public boolean retainAll(Collection c)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (c==null)
			throw new NullPointerException();
		
		boolean res;
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					res = chainDataSet.retainAll(c);
					
					if (res)
					{
						SetStatistics();
						if (isEdit)
							isChanged = true;
						else if(chainDataSet.isEmpty())
							supplyChainAction(null, 0, MkvChainAction.RESET); 
						else
							supplyChainSet(true);
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * Removes all the elements
	 * in the chain (sets it to empty. )
	 */
	public void clear()
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					chainDataSet.clear();

					SetStatistics();
					if (isEdit)
						isChanged = true;
					else
						supplyChainAction(null, 0, MkvChainAction.RESET);
				}
			}
		}
	}

	/**
	 * Returns true if this list contains the specified element.
	 */
	public boolean contains(Object o)
	{
		if (o==null || !(o instanceof String))
			return false;
		
		boolean contains;
		synchronized(this)
		{
			contains = chainDataSet.contains((String)o);
		}
		
		return contains;
	}
	
	/**
	 * Returns true if this list contains all the elements
	 * of the specified Collection.
	 */
	public boolean containsAll(Collection c)
	{
		if (c==null)
			throw new NullPointerException();
		if (c.size()==0)
			return true;

		boolean containsAll;
		synchronized(this)
		{
			containsAll = chainDataSet.containsAll(c);
		}
		
		return containsAll;
	}

	/**
	 * Returns true if this chain contains no elements.
	 *@return <tt>true</tt> if the chain is empty
	 */
	synchronized public boolean isEmpty()
	{
		return chainDataSet.isEmpty();
	}
	
	/**
	 * Returns the element at the specified position in the chain.
	 */
	synchronized public Object get(int index)
	{
		return chainDataSet.get(index);
	}

	/**
	 * Returns the index in the chain of the first occurrence
	 * of the specified element, or -1 if the List does
	 * not contain this element.
	 */
	public int indexOf(Object o)
	{
		if (o==null || !(o instanceof String))
			return -1;
		
		int indexOf;
		synchronized (this)
		{
			indexOf = chainDataSet.indexOf((String)o);
		}
		
		return indexOf;
	}

	/**
	 * Returns the index in the chain of the last occurrence
	 * of the specified element, or -1 if the List does
	 * not contain this element.
	 */
	public int lastIndexOf(Object o)
	{
		if (o==null || !(o instanceof String))
			return -1;
		
		int lastIndexOf;
		synchronized (this)
		{
			lastIndexOf = chainDataSet.lastIndexOf((String)o);
		}
		
		return lastIndexOf;
	}

	/**
	 * Returns the number of elements in this chain.
	 * @return the number of elements in this list.
	 */
	synchronized public int size()
	{
		return chainDataSet.size();
	}

	/**
	 * Returns an array containing all of the elements in this chain.
	 * @inheritDoc
	 */
	synchronized public Object[] toArray()
	{
		return chainDataSet.toArray();
	}
	
	/**
	 * Returns an array containing all of the elements in this chain.
	 * @inheritDoc
	 */
	synchronized public Object[] toArray(Object[] a)
	{
		return chainDataSet.toArray(a);
	}

	public List subList(int fromIndex, int toIndex)
	{
		throw new UnsupportedOperationException();
	}

	public Iterator iterator()
	{
		return new __iterator();
	}

	public ListIterator listIterator()
	{
		return new __listiterator(0);
	}
	public ListIterator listIterator(int index)
	{
		return new __listiterator(index);
	}

	/**
	 * The record types that may be added to this chain.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Returns true if the chain admits only one occurrence of each record.
	 * 
	 * @return true if the chain is unique, false otherwise
	 */
	public boolean isUnique()
	{
		return chainDataSet.isUnique();
	}

	/**
	 * Returns true if this chain is subscribed.
	 */
	public boolean isSubscribed()
	{
		return mkv.getSubscribeManager().isSubscribed(this);
	}

	/**
	 * Returns true if this chain is remotely subscribed.
	 */
	public boolean isRemotelySubscribed()
	{
	
		return mkv.getSubscribeManager().hasConnectionSubscription(this);
	}

	/**
	 * Returns true if this chain has the specified
	 * MkvChainListener.
	 */
	public boolean isSubscribed(MkvChainListener lner)
	{
		return mkv.getSubscribeManager().isSubscribed(this,lner);
	}
			
	/**
	 * Subscribe to this current chain.
	 */
	public void subscribe(MkvChainListener listener)
		throws MkvObjectNotAvailableException, MkvConnectionException
	{
		if (listener==null)
			throw new NullPointerException();
		if (!isValid())
			throw new MkvObjectNotAvailableException(getName());
		DataEntitlementManager dem = mkv.getEntitlementManager().getDataEntitlementManager();
		// A true result from the entitlement manager ends the call without subscribing here.
		if(dem.subscribe(getName(), listener, null))
		return;
		subscribe_int_noentcheck(listener);
	}

	/**
	 * Unsubscribes to this current chain.
	 */
	public void unsubscribe(MkvChainListener listener)
		throws MkvObjectNotAvailableException, MkvConnectionException
	{
		if (listener==null)
			throw new NullPointerException();
		if (!isValid())
			throw new MkvObjectNotAvailableException(getName());
		DataEntitlementManager dem = mkv.getEntitlementManager().getDataEntitlementManager();
		dem.unsubscribe(getName(), listener, null);
		unsubscribe_int_noentcheck(listener);	  
	}
	
	/**
	 * This method is used to activate the chain edit mode.
	 * This method is typically used to send to subscribers
	 * such as viewers a simultaneous update of a chain.
	 * <em>edit</em> is a boolean which switch to the
	 * edit mode when true or off when false.
	 * During edit the MkvChainListener .onSupply() event
	 * of this chain is disabled. Every update to
	 * the chain causes only a change in the internal flag
	 * <em>isChanged</em>. When edit is set to false,
	 * if isChanged is true, an SUPPLY method with the entire
	 * chain is sent.
	 */
	public void edit(boolean editMode)
	{
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				synchronized(this)
				{
					// Switching to the mode already set does nothing but log.
					if (isEdit==editMode)
					{
						if(mkv.checkLog(10))
							mkv.log.add(10, "CHAIN::Edit   [" + super.getName() + "][" + editMode + "] - unaffected");
						return;
					}
					if(mkv.checkLog(10))
						mkv.log.add(10, "CHAIN::Edit   [" + super.getName() + "][" + editMode + "]");
						
					isEdit = editMode;
					// Changes made during edit are sent once here, as RESET when the chain ended
					// empty or as a full snapshot otherwise. isChanged is cleared only after that
					// send, and leaving edit with no change sends nothing.
					if (!isEdit && isChanged)
					{
						if (chainDataSet.isEmpty())
							supplyChainAction(null, 0, MkvChainAction.RESET);
						else
							supplyChainSet(true);
						isChanged = false;
					}
				}
			}
		}
	}
	
	public final byte getErrorCode()
	{
		return errcode;
	}
	
	public final void setErrorCode(byte errcode)
	{
		this.errcode = errcode;
	}

	/*
	 * Support methods.
	 */

	final void subscribeOut(boolean start)
		throws MkvConnectionException
	{
		// Local chains have no publisher to subscribe to.
		if (isLocal())
			return;
		MkvConnection conn = mkv.getPlatform().getConnectionManager().find(getFrom());
		try
		{
			// A missing connection is thrown inside the try so that it surfaces through the same
			// wrapping exception as a failed subscribe.
			if (conn==null)
				throw new MkvConnectionException("Not longer connected to ["+getFrom()+"] publisher of ["+getName()+"]");
			conn.subscribe(this,start);
		}
		catch (Throwable thw)
		{
			// A connection that fails is dropped before the error is passed on.
			if (conn!=null)
				conn.removeConnection(thw);
			throw new MkvConnectionException("Not longer connected to ["+getFrom()+"] publisher of ["+getName()+"]",thw);
		}
		finally
		{
			// Runs even when unsubscribing failed: once no subscriber remains, the copy is emptied
			// and marked not idle, so later subscribers never see stale records.
			if (!start)
			{
				if (mkv.isRouting() || !isLocal())
				{
					MkvSubscribeManager sm = mkv.getSubscribeManager();
					synchronized (sm)
					{
						synchronized(this)
						{
							if (!sm.isSubscribed(this))
							{
								idle = false;
								chainDataSet.clear();
							}
						}
					}
				}
			}
		}
	}
	
	void subscribe_int_noentcheck(MkvChainListener listener)
		throws MkvConnectionException
	{
		boolean notSubscribed=false;
		synchronized(mkv.getPublishManager())
		{
			synchronized (mkv.getSubscribeManager())
			{
				// A new listener receives the current contents and, when idle, the IDLE mark
				// before it is registered, so it starts from the full state. Exceptions from the
				// listener are logged and never propagated.
				if (!chainDataSet.isEmpty())
				{
					try
					{
						listener.onSupply(this,null,-1,MkvChainAction.SET);
					}
					catch (Throwable t)
					{
						if (mkv.checkLog(100))
							mkv.log.add(100,"PSH:ERROR Exception in user-defined listener",t);
					}
				}

				if (idle)
				{
					try
					{
						listener.onSupply(this,null,-1,MkvChainAction.IDLE);
					}
					catch (Throwable t)
					{
						if (mkv.checkLog(100))
							mkv.log.add(100,"PSH:ERROR Exception in user-defined listener",t);
					}
				}

				// add returns true when this listener is the first one, and only then is the
				// remote publisher asked for data.
				notSubscribed = mkv.getSubscribeManager().add(this,listener);
			}
		}

		if (notSubscribed && !isLocal())
		{
			try
			{
				subscribeOut(true);
			}
			catch (MkvConnectionException e)
			{
				// Undoes the registration so a failed remote subscribe leaves no listener behind.
				mkv.getSubscribeManager().del(this,listener);
				throw e;
			}
		}
	}

	void unsubscribe_int_noentcheck(MkvChainListener listener)
		throws MkvConnectionException
	{
		if (mkv.getSubscribeManager().del(this,listener))
		{
			subscribeOut(false);
		}
	}
	
	void supplyChainAction(String record, int pos, MkvChainAction action)
	{
		// An invalid chain sends nothing to anyone.
		if (!isValid())
			return;
		
		// Local listeners
		mkv.getSubscribeManager().notify(this,record,pos,action);

		// Remote listeners
		MkvConnection[] en = mkv.getPlatform().getConnectionManager().getOutConnections();
		for (int i=0; i<en.length; i++)
		{
			MkvConnection conn = en[i];
			try
			{
				// A failing connection is removed and the loop goes on with the remaining ones.
				conn.chainAction(this,record,pos,action.intValue());
			}
			catch (Throwable thw)
			{
				conn.removeConnection(thw);
			}
		}
	}
	
	void route_supply(OutputByteBuffer supply_message, int[] mask, byte snap, byte errcode, MkvStringBuffer errstr)
	{
		
		synchronized (this)
		{
			// The error state is stored before forwarding. An empty errstr clears the stored text
			// but keeps the buffer for reuse.
			this.errcode = errcode;
			if (errstr.length()>0)
			{
				if (this.errstr==null)
					this.errstr = new MkvStringBuffer(errstr);
				this.errstr.set(errstr);
			}
			else if (this.errstr!=null)
				this.errstr.reset();
		}

		MkvConnection[] en =
			mkv.getPlatform().getConnectionManager().getOutConnections();
		for (int i = 0; i < en.length; i++)
		{
			MkvConnection conn = en[i];
			try
			{
				conn.routeSupply(this, supply_message,mask,snap,errcode,errstr);
			}
			catch (Throwable thw)
			{
				conn.removeConnection(thw);
			}
		}
		
		
	}	
	void supplyChainSet(boolean snapshot)
	{
		if (!isValid())
			return;
		
		// Routing instances report to global event listeners, others to the subscribe manager; in
		// both cases SET is always followed by IDLE.
		if(mkv.isRouting())
			for (GlobalEventListener g : mkv.getGlobalEventListners())
			{
				g.onSupply(this, null, -1, MkvChainAction.SET);
				g.onSupply(this, null, -1, MkvChainAction.IDLE);
			}
		if (!mkv.isRouting())
			mkv.getSubscribeManager().notify(this,null,-1,MkvChainAction.SET);
		if (!mkv.isRouting())
			 mkv.getSubscribeManager().notify(this,null,-1,MkvChainAction.IDLE);
	    


		MkvConnection[] en = mkv.getPlatform().getConnectionManager().getOutConnections();
		for (int i=0; i<en.length; i++)
		{
			MkvConnection conn = en[i];
			try
			{
				conn.supply(this,snapshot);
			}
			catch (Throwable thw)
			{
				conn.removeConnection(thw);
			}
		}
	}
		
	private final void SetStatistics()
	{
			mkv.getLocalStat().chainUpdate(isLocal());
	}
	
	final MkvStringBuffer getErrorMessage()
	{
		return errstr;
	}

	final synchronized boolean isIdle()
		{ return idle; }
		
	final synchronized void setIdle(boolean idle)
	{
		this.idle = idle;
	}
	
	/**
	 * These package-level mutators change contents and statistics only, with no locality check, no
	 * edit flag and no notification.
	 */
	synchronized void appendElement(String s)
	{
		chainDataSet.add(chainDataSet.size(), s);
		SetStatistics();
	}
	
	synchronized void insertElement(String s, int pos)
	{
		chainDataSet.add(pos, s);
		SetStatistics();
	}

	synchronized void insertElements(Collection c, int pos)
	{
		chainDataSet.addAll(pos, c);
		SetStatistics();
	}		
	
	synchronized void setElement(int pos, String s)
	{
		chainDataSet.set(pos, s);
		SetStatistics();
	}
	
	synchronized void removeElement(int pos)
	{
		chainDataSet.remove(pos);		
		SetStatistics();
	}		
	
	synchronized void resetElements()
	{
		chainDataSet.clear();
		SetStatistics();
	}

	interface MkvChainDataSet
	{
		public boolean add(int pos, String record);
		public boolean addAll(int pos, Collection c);
		public String set(int pos, String record);
		public String remove(int pos);
		public List removeByName(String record);
		public boolean removeAll(Collection c);
		public boolean retainAll(Collection c);
		public void clear();
		public boolean contains(String record);
		public boolean containsAll(Collection c);
		public int indexOf(String record);
		public int lastIndexOf(String record);
		public Object get(int pos);
		public Object[] toArray();
		public Object[] toArray(Object[] array);
		public int size();
		public boolean isEmpty();
		public boolean isUnique();
	}

	/*
	 * Method's Iterator implementation.
	 */
	private class __iterator implements Iterator
	{
		/**
		 * Each call locks the chain on its own, so iteration is not a snapshot; changes between
		 * calls can shift or skip elements.
		 */
		protected int cursor=0;

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		public boolean hasNext()
		{
			synchronized (MkvChain.this)
			{
				if (cursor<chainDataSet.size())
					return true;
				return false;
			}
		}

		public Object next()
		{
			synchronized (MkvChain.this)
			{
				if (cursor<chainDataSet.size())
					return chainDataSet.get(cursor++);
			}
			throw new NoSuchElementException();
		}
	}
	
	/*
	 * Method's ListIterator implementation.
	 */
	private class __listiterator extends __iterator implements ListIterator
	{
		__listiterator(int index)
		{
			super();
			// The starting index is not range-checked; next and previous throw
			// NoSuchElementException when the cursor lies outside the chain.
			this.cursor = index;
		}

		public boolean hasPrevious()
		{
			return (cursor==0)? false : true;
		}
		
		public Object previous()
		{
			synchronized (MkvChain.this)
			{
				if (cursor>0 && cursor<=chainDataSet.size())
					return chainDataSet.get(--cursor);
			}
			throw new NoSuchElementException();
		}

		public int nextIndex()
		{
			return cursor;
		}

		
		public int previousIndex()
		{
			return cursor - 1;
		}

		public void set(Object o)
		{
			throw new UnsupportedOperationException();
		}
		
		public void add(Object o)
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Plain list used when routing, with no index and duplicates allowed.
	 */
	class SimpleChainDataSet implements MkvChainDataSet
	{
		private List<String> records;

		public SimpleChainDataSet()
		{
			records = new ArrayList<String>();
		}

		public boolean add(int pos, String record)
		{
			records.add(pos, record);
			return true; // a value of false should be returned if the record was not added successfully (no exception should be thrown!)
		}

		public boolean addAll(int pos, Collection c)
		{
			for (Iterator it = c.iterator(); it.hasNext();)
			{
				Object currRecord = it.next();
				if (currRecord==null)
					throw new NullPointerException();
				if (!(currRecord instanceof String))
					throw new ClassCastException();
			}
			
			if(pos == records.size())
				return records.addAll(c);

			else
				return records.addAll(pos, c);
		}

		public String set(int pos, String newRecord)
		{
			String res = records.get(pos);
			records.set(pos, newRecord);
			return res;
		}

		public String remove(int pos)
		{
			return records.remove(pos);
		}

		public List removeByName(String record)
		{
			List removedPositions = new ArrayList<Integer>();
			List keptRecs = new ArrayList<String>();
			
			for (int i=0; i<records.size(); i++)
			{
				String currRec = records.get(i);
				if (currRec.equals(record))
					removedPositions.add(i);
				else
					keptRecs.add(currRec);
			}
			
			records = keptRecs;
			return removedPositions;
		}

		public boolean removeAll(Collection c)
		{
			return records.removeAll(c);
		}

		public boolean retainAll(Collection c)
		{
			return records.retainAll(c);
		}

		public void clear()
		{
			records.clear();
		}

		public boolean contains(String record)
		{
			return records.contains(record);
		}

		public boolean containsAll(Collection c)
		{
			return records.containsAll(c);
		}

		public int indexOf(String record)
		{
			return records.indexOf(record);
		}

		public int lastIndexOf(String o)
		{
			return records.lastIndexOf(o);
		}

		public Object get(int pos)
		{
			return records.get(pos);
		}

		public Object[] toArray()
		{
			return records.toArray();
		}

		public Object[] toArray(Object[] array)
		{
			return records.toArray(array);
		}

		public int size()
		{
			return records.size();
		}

		public boolean isEmpty()
		{
			return records.isEmpty();
		}

		public boolean isUnique()
		{
			return false;
		}
	}

	class IndexedChainDataSet implements MkvChainDataSet
	{
		/**
		 * Maps each record to a List of its positions while indexAligned holds, or to an Integer
		 * occurrence count once positions may be stale. Every method must accept both forms; only
		 * the keys are reliable in both.
		 */
		private final Map index;
		private final boolean unique;
		private boolean indexAligned=true; // The index is aligned if it references the right position into the chain for all its element ids (pos)
		private List<String> records;
		
		IndexedChainDataSet(boolean unique)
		{
			this.index = new HashMap();
			this.unique = unique;
			this.records = new ArrayList<String>();
		}
		
		public boolean add(int pos, String record)
		{
			if (pos<0 || pos>records.size())
				throw new IndexOutOfBoundsException();
		
			// The index is updated before the list, so a duplicate in a unique chain throws
			// without changing the records.
			checkAndUpdateIndexWith(record, pos);
			
			boolean res;
			if (pos != records.size())
			{
				// Inserting before the end shifts later records, so stored positions no longer
				// hold; appending at the end keeps them exact.
				indexAligned = false;
				records.add(pos, record);
				res = true; // a value of false should be returned if the record was not added successfully (no exception should be thrown!)
			}
			else
				res = records.add(record);

			return res;
		}

		public boolean addAll(int pos, Collection c)
		{
			if (pos<0 || pos>records.size())
				throw new IndexOutOfBoundsException();
			
			Iterator it;
			Object currRecord=null;
			int indexOfNewRecord = pos;
			
			try
			{
				it = c.iterator();
				while (it.hasNext())
				{
					currRecord = it.next();
					if (currRecord==null)
						throw new NullPointerException();
					if (!(currRecord instanceof String))
						throw new ClassCastException();
					// Positions are counted from pos: three records added at 5 are indexed as 5, 6
					// and 7.
					checkAndUpdateIndexWith((String)currRecord, indexOfNewRecord);
					indexOfNewRecord++;
				}
	
				boolean res;
				if(pos == records.size())
					res = records.addAll(c);
				else {
					indexAligned = false;
					res = records.addAll(pos, c); // this doesn't fail except on NPE, which is checked before
				}
				return res;
			}
			catch (RuntimeException e) {
				// need to rollback current index changes
				int rollbackCount = indexOfNewRecord - pos;
				for(it = c.iterator(); it.hasNext(); ) {
					Object rlbk_rec = it.next();
					if(rollbackCount-- == 0)
						break;
					if(!decrementMultiplicityInIndexFor((String)rlbk_rec))
						break; // If the record is not in the map the others won't be as well, so I interrupt. As I've just caught a Runtime Exception everything will be rollbacked in catch statement
				}
				indexAligned = false;
				throw e;
			}
		}
			
		public String set(int pos, String newRecord)
		{
			if (pos<0 || pos>=records.size())
				throw new IndexOutOfBoundsException();
			
			if (newRecord.equals(records.get(pos)))
				return records.set(pos, newRecord);
			checkAndUpdateIndexWith(newRecord, pos);
			String oldRecord = records.set(pos, newRecord);

			// With an exact index only the entry at pos is taken out, since other occurrences of
			// the old record keep their positions; otherwise the count drops by one.
			if (indexAligned)
			{
				// Now lets remove the pointer to the old record in the map by checking if the id of the record just by checking if it corresponds to this one

				List oldRecordIds = (List)index.get(oldRecord);
				for (int i=0; i<oldRecordIds.size(); i++)
				{
					Integer pointerToOldRecordInChain = (Integer)oldRecordIds.get(i);
					if (pointerToOldRecordInChain.intValue()==pos)
					{
						oldRecordIds.remove(i);
						// the old record no longer occurs in the chain
						if (oldRecordIds.isEmpty())
							index.remove(oldRecord);
						break;
					}
				}
			}
			else
				decrementMultiplicityInIndexFor(oldRecord);

			return oldRecord;
		}

		public String remove(int pos)
		{
			String oldRecord = records.remove(pos);
			decrementMultiplicityInIndexFor(oldRecord);
			// Even removal of the last element marks the index stale, since positions are not
			// adjusted here.
			indexAligned = false;
			
			return oldRecord;
		}
		
		public List removeByName(String record)
		{
			Set keySet = new HashSet();
			keySet.add(record);
			return internalRemove(keySet, false);
		}

		public boolean removeAll(Collection c)
		{
			// Build list of distinct records name to be removed
			Set keySet = new HashSet(c);

			return internalRemove(keySet, false).size() > 0;
		}

		public boolean retainAll(Collection c)
		{			
			// If the given collection is empty, then at least something has been removed only if there was something in the chain
			if(c.isEmpty()) {
				if(isEmpty())
					return false;
				
				clear();
				return true;
			} else {
				Set keySet = new HashSet(c);
				return internalRemove(keySet, true).size() > 0;
			}
		}

		private List internalRemove(Set keySet, boolean complement)
		{
			List removedPositions = new ArrayList<Integer>();
			List newChainList = new ArrayList<String>();
			
			for (int i=0; i<records.size(); i++)
			{
				String record = records.get(i);
				
				// With complement false, records in keySet are removed (removeAll); with true,
				// those not in it are removed (retainAll). Reported positions are the ones the
				// records held before removal.
				if (keySet.contains(record)==complement)
					newChainList.add(record);
				else
				{
					removedPositions.add(i);
					decrementMultiplicityInIndexFor(record);
				}
			}
			
			records = newChainList;
			indexAligned = false;
			
			return removedPositions;		
		}

		public void clear()
		{
			records.clear();
			index.clear();
			indexAligned = true;
		}

		public boolean contains(String record)
		{
			// Keys are present in both index forms, so contains needs no rebuild.
			return index.containsKey(record);
		}

		public boolean containsAll(Collection c)
		{
			for(Iterator it = c.iterator(); it.hasNext(); )
				if(!index.containsKey(it.next()))
					return false;

			return true;
		}

		public int indexOf(String record)
		{
			return indexOf(record, true);
		}

		public int lastIndexOf(String record)
		{
			return indexOf(record, false);
		}

		private int indexOf(String record, boolean firstIndexOf)
		{
			Object indexValue = index.get(record);

			if (indexValue==null)
				return -1;
			
			List recordIds;
			// A stale index is rebuilt from the list before positions are read.
			if (indexAligned)
				recordIds = (List)indexValue;
			else
			{
				rebuildIndex();
				recordIds = (List)index.get(record);
			}

			// A unique record has exactly one position.
			if (unique)
				return ((Integer)recordIds.get(0)).intValue();

			if (firstIndexOf)
			{
				int min = Integer.MAX_VALUE;
				for (int i=0; i<recordIds.size(); i++)
				{
					int currId = ((Integer)recordIds.get(i)).intValue();
					if (min>currId)
						min=currId;
				}
				return min;
			}
			else
			{
				int max = -1;
				for (int i=0; i<recordIds.size(); i++)
				{
					int currId = ((Integer)recordIds.get(i)).intValue();
					if (max<currId)
						max=currId;
				}
				return max;
			}
		}

		public Object get(int pos)
		{
			return records.get(pos);
		}

		public Object[] toArray()
		{
			return records.toArray();
		}

		public Object[] toArray(Object[] array)
		{
			return records.toArray(array);
		}

		public int size()
		{
			return records.size();
		}

		public boolean isEmpty()
		{
			return records.isEmpty();
		}

		public boolean isUnique()
		{
			return unique;
		}

		private boolean decrementMultiplicityInIndexFor(String record)
		{
			// In unique mode the entry is simply dropped and the result says whether it existed;
			// otherwise the result is always true.
			Object indexValue = index.remove(record);

			if(unique)
				return indexValue != null;

			// A list of n positions or a count of n becomes a count of n - 1, and at n = 1 the
			// entry stays removed: positions [0, 4, 7] become the count 2.
			if (indexValue instanceof List)
			{
				List oldRecordIds = (List)indexValue;
				if (oldRecordIds.size()!=1)
					index.put(record, oldRecordIds.size() - 1);
				// if (oldRecordIds.size()==1) -> has been removed
			}
			else
			{
				Integer oldRecordOccurrences = (Integer)indexValue;
				if (oldRecordOccurrences.intValue()!=1)
					index.put(record, oldRecordOccurrences.intValue() - 1);
				// if (oldRecordOccurrances.intValue==1) -> has been removed
			}
			
			return true;
		}

		private Object checkAndUpdateIndexWith(String record, int pos)
		{
			if (indexAligned) {
				//In this case find the id in the index
				List recIds = (List)index.get(record);
				if(recIds == null)
				{
					recIds = new ArrayList();
					index.put(record, recIds);
				}
				else
				{
					// A second occurrence in a unique chain is refused with
					// IllegalArgumentException.
					if(unique)
						throw new IllegalArgumentException();
				}
				recIds.add(pos);
				return recIds;
			}
			else {
				//Otherwise just use a cumulative counter
				
				Object indexValue = index.get(record);
				Integer recordOccurrences;
				if(indexValue == null)
					recordOccurrences = 1;
				else {
					if(unique)
						throw new IllegalArgumentException();
					else {
						// A list of positions is turned into a count: a record held at two
						// positions and added again becomes the count 3.
						if(indexValue instanceof List)
							recordOccurrences = 1 + ((List)indexValue).size();
						else
							recordOccurrences = 1 + ((Integer)indexValue).intValue();
					}
				}

				index.put(record, recordOccurrences);
				return recordOccurrences;
			}
		}

		private void rebuildIndex()
		{
			// Rebuilds position lists from scratch in list order, so each list is ascending.
			index.clear();
			
			for (int i=0; i<records.size(); i++)
			{
				String record = records.get(i);
				List recordIds = (List)index.get(record);
				if (recordIds == null)
				{
					recordIds = new ArrayList(1);
					index.put(record, recordIds);
				}
				recordIds.add(i); // Append the id for this single record
			}
		}
	}
}
