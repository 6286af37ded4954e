package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.PrivateMkvRecord;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.events.MkvMQAckReplyListener;
import com.selvolix.mkv.events.MkvMQListener;
import com.selvolix.mkv.events.MkvMQUpdate;
import com.selvolix.mkv.events.MkvSubscribeable;
import com.selvolix.mkv.events.MkvTimeoutListener;
import com.selvolix.mkv.events.MkvTransactable;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvMQClosedException;
import com.selvolix.mkv.exceptions.MkvMQFullException;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvTimerRequest;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * <p>
 * MkvMQ represents a MkvRecord which acts like a queue. Elements of the queue
 * are inserted using the supply model, together with a record name and an
 * action. It's possible to set different parameters to control the
 * closing of the queue and the disposal of the messages waiting in it.
 * </p>
 * 
 * <p>
 * This class also binds an external listener which will be called on specific
 * events related to the communication between sender and receiver and the
 * status of the mq.
 * </p>
 * 
 * <p>
 * <b>A MkvMQ must not be instantiated directly.</b>
 * </p>
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQ implements com.selvolix.mkv_wrappers.IMkvMQ
{
	/**
	 * Number of fields added to the external type
	 */
	final static int EXTFIELDNUM = 5;

	/**
	 * Names of the fields added to the external type
	 */
	static String EXTFIELDNAME[] = 
	  {"_Id", "_Action", "_Status", "_SeqNo", "_AckFlag" };

	/**
	 * Types of the fields added to the external type
	 */
	static MkvFieldType EXTFIELDTYPE[] = 
	  {MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT};

	private final MkvMQManager manager;
	private MkvType t_orig;
	private final MkvMessageQueueRecord rec;
	private final List/* <Object[]> */cache;
	private Object[][] window;
	private boolean is_subscribed = false;
	private boolean is_closed = false;
	private boolean is_destroyed = false;
	private boolean wait_ack = true;
	private int toSend = 0;
	private int ack = 0;
	private final MkvMQConf conf;
	private final MkvTimerRequest timer_req;
	private String error = "";
	private MkvSupply dummy; // supply with a default value in every field
	private final MkvMQListener lner;
	private int lastAck = -1;
	private int txCnt = 0;
	private int enqueuedFlushes = 0;

	private List /* <MkvMQAckReplyListener> */ackReplyListenersToCall;
	
	private boolean congested = true;	

	static final MkvMQListener dummyListener = new MkvMQListener(){
		public void onDestroy(Iterator pendingUpdatesIterator){}
	};

	MkvMQ(MkvMQManager manager, String name, MkvType type, MkvType exttype,
			MkvMQConf mq_conf, MkvMQListener lner) throws MkvException
	{
		this.manager = manager;
		this.conf = new MkvMQConf(mq_conf);
		this.rec = new MkvMessageQueueRecord(name, exttype);
		this.t_orig = type;
		this.cache = new LinkedList();
		this.window = new Object[conf.getFlowSize()][];
		this.ackReplyListenersToCall =	new LinkedList();

		Object[] dummyImage = new Object[type.size()];
		for (int i = 0; i < dummyImage.length; i++) {
			switch(type.getFieldType(i).intValue()){
			case MkvFieldType.STR_code:
				dummyImage[i] = "";
				break;
			case MkvFieldType.REAL_code:
				dummyImage[i] = new Double(0d);
				break;
			default:
				dummyImage[i] = new Integer(0);
				break;
			}
		}
		this.dummy = MkvSupplyFactory.create(dummyImage);
		this.lner = lner;

		rec.publish();
		rec.supply(new String[] { "_Status", "_SeqNo", "_AckFlag" }, new Object[] {
				new Integer(5), new Integer(-1), new Integer(++ack) });

		if (conf.getTimeout() > 0)
			timer_req = manager.getTimer().schedule(rec,
					conf.getTimeout() * 1000000000L);
		else
			timer_req = null;
	}
	
	/**
	 * The destroy method is called when the queue will not be used anymore,
	 * either because the queue has been fully transmitted or because a timeout
	 * has expired or because the subscriber unsubscribed to the MessageQueue
	 * and the 'Expire on unsubscribe' flag was set to true.
	 */
	public void destroy()
	{
		Object[][] unacknowledged = null;

		String exttype = null;
		synchronized (rec)
		{
		    if (is_destroyed)
		        return;
		    is_destroyed = true;
		    if (lner != dummyListener)
		    {
		        // the dummy listener is not interested in the pending updates,
		        // so the array is only allocated for a real listener
	            unacknowledged = new Object[getSupplyCountInCache()
					+ toSend - lastAck - 1][];
	            int j = 0;
	            for (int i = lastAck + 1; i < toSend; ++i)
	                unacknowledged[j++] = window[i];
	            // don't call the onAckReplyListeners method
	            for (Iterator it = cache.iterator(); it.hasNext();)
	            {
	                Object elem = it.next();
	                if (!(elem instanceof MkvMQAckReplyListener))
	                {
	                    unacknowledged[j++] = (Object[]) elem;
	                }
	            }
		    }

            is_closed = true;

            cache.clear();
            ackReplyListenersToCall.clear();
            this.enqueuedFlushes = 0;
            
            Arrays.fill(window, null);
		}
		
		if (unacknowledged != null)
		    lner.onDestroy(new UpdatesIterator(unacknowledged));

		if (timer_req != null)
			manager.getTimer().cancel(timer_req);

		try
		{
			Mkv mkv = Mkv.getInstance();
			if (mkv == null)
				return;
			MkvPublishManager pm = mkv.getPublishManager();
			synchronized (pm)
			{
				exttype = rec.getType();
				rec.unpublish();
				if (exttype != null && !pm.typeHasRecords(exttype))
				{
					MkvType type = pm.getMkvType(exttype);
					if (type != null)
						type.unpublish();
				}
			}
		}
		catch (MkvException e)
		{
		}
	}

	private class MkvMQUpdate_Impl implements MkvMQUpdate
	{
		final MkvMQAction action;
		final String record;
		final MkvSupply supply;

		public MkvMQUpdate_Impl(Object[] values)
		{
			this.record = (String) values[values.length - EXTFIELDNUM];
			this.action = MkvMQAction
					.get((Integer) values[values.length - EXTFIELDNUM + 1]);
			MkvSupplyBuilder sb = new MkvSupplyBuilder(t_orig);
			for (int i = 0; i < t_orig.size(); ++i)
				sb.setField(i, values[i]);
			this.supply = sb.getSupply();
		}

		public MkvMQAction getAction()
		{
			return action;
		}

		public String getRecord()
		{
			return record;
		}

		public MkvSupply getSupply()
		{
			return supply;
		}
	}

	private class UpdatesIterator implements Iterator
	{
		private int idx = 0;
		private final Object[][] updates;

		UpdatesIterator(Object[][] updates)
		{
		    this.updates = updates;
		}
		
		public boolean hasNext()
		{
			return idx < updates.length;
		}

		public Object next()
		{
			if (idx < updates.length)
				return new MkvMQUpdate_Impl(updates[idx++]);
			else
				throw new NoSuchElementException();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Insert a message with the action passed as parameter.
	 * 
	 * The action is "dangling", that is not linked to any record name; record
	 * names should be used if the MQ has to represent a queue of updates for a
	 * specific record.
	 * 
	 * The action should have an "internal meaning" to the application.
	 * 
	 * @param action
	 *            the action to be inserted
	 * @throws MkvMQClosedException
	 *             if the queue is closed
	 * @throws MkvMQFullException
	 *             if the queue is full
	 * @throws MkvException
	 * 			   on generic Exception
	 */
	public void put(MkvMQAction action) throws MkvMQClosedException,
			MkvMQFullException, MkvException
	{
		put(dummy, "",action);
	}

    /**
     * Insert a message with the supply passed as parameter.
     * 
     * The action is set to a fixed value, no record names are set; it's not a message 
     * for a specific record field but used to transport a generic data structure to
     * the subscriber.
     * 
     * @param supply
     *            the data that matches the MQ type
     * @throws MkvMQClosedException
     *             if the queue is closed
     * @throws MkvMQFullException
     *             if the queue is full
     * @throws MkvInvalidSupplyException
     *             if the supply is invalid
     * @throws MkvException
     */
    public void put(MkvSupply supply) throws MkvMQClosedException,
            MkvMQFullException, MkvInvalidSupplyException, MkvException
	{
		put(supply, "", MkvMQAction.ADD);
	}

	/**
	 * Insert a message which is meant to update the status of the record with
	 * name record.
	 * 
	 * @param supply
	 *            the data that matches the MQ type
	 * @param record
	 *            the name of the record the message refers to
	 * @throws MkvMQClosedException
	 *             if the queue is closed
	 * @throws MkvMQFullException
	 *             if the queue is full
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid
	 * @throws MkvException
	 */

	public void put(MkvSupply supply, String record) throws MkvMQClosedException,
			MkvMQFullException, MkvInvalidSupplyException, MkvException
	{
		put(supply, record, MkvMQAction.ADD);
	}

	/**
	 * Insert a message with the supply passed as parameter and associated with an
	 * user action string.
	 * 
	 * The action is set to a fixed value, the userAction String is going to be 
	 * retrieved by the subscriber Listener setting the action to MkvMQAction.USER
	 * 
	 * @param supply
	 *            the data that matches the MQ type
	 * @param userAction
	 *            is whatever string the producer sets, useful to signal special 
	 *            actions.
	 * @throws MkvMQClosedException
	 *             if the queue is closed
	 * @throws MkvMQFullException
	 *             if the queue is full
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid
	 * @throws MkvException
	 */
	public void putUserAction(MkvSupply supply, String userAction) throws MkvMQClosedException,
	MkvMQFullException, MkvInvalidSupplyException, MkvException
	{
		put(supply, userAction, MkvMQAction.USER);
	}

	/**
	 * Insert a message carrying only the user action string, with the action
	 * set to MkvMQAction.USER. The supply sent holds a default value in every
	 * field.
	 * 
	 * @param userAction
	 *            the action string to be sent with the queue
	 * @throws MkvMQClosedException
	 *             if the queue is closed
	 * @throws MkvMQFullException
	 *             if the queue is full
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid
	 * @throws MkvException
	 */
	public void putUserAction(String userAction) throws MkvMQClosedException,
		MkvMQFullException, MkvInvalidSupplyException, MkvException
	{
			put(dummy, userAction, MkvMQAction.USER);
	}	


	public void put(MkvSupply supply, String record, MkvMQAction action)
			throws MkvMQClosedException, MkvMQFullException,
			MkvInvalidSupplyException, MkvException
	{
		if ((record == null) || (action == null) || (supply == null))
			throw new NullPointerException();
		
		Object[] newsupply = new Object[t_orig.size() + EXTFIELDNUM];
		
		for (int i = 0; i < t_orig.size(); ++i){
			if(supply.isSet(i)){
				if(	supply.getType(i) == MkvFieldType.STR)
					newsupply[i] = supply.getString(i);
				else
					newsupply[i] = supply.getObject(i);
	
			}
			if(!t_orig.getFieldType(i).isCompatible(supply.getType(i)))
				throw new MkvInvalidSupplyException(
						"Wrong supply: field {" + i + "} should be of type {"
								+ t_orig.getFieldType(i) + "}");
		}
		
		
		newsupply[t_orig.size()] = record;
		newsupply[t_orig.size() + 1] = new Integer(action.intValue());

		synchronized (rec)
		{
			if (is_closed)
				throw new MkvMQClosedException();
			if (conf.getMaxSize() > 0 && getSupplyCountInCache() >= conf.getMaxSize())
				throw new MkvMQFullException();
			if (is_subscribed && !wait_ack && cache.isEmpty())
			{
				if (toSend + 1 >= conf.getFlowSize())
				{
					wait_ack = true;
					newsupply[newsupply.length - 1] = new Integer(++ack);
					newsupply[newsupply.length - 3] = new Integer(5);
				}
				else
				{
					newsupply[newsupply.length - 1] = new Integer(0);
					newsupply[newsupply.length - 3] = new Integer(2);
				}
				newsupply[newsupply.length - 2] = new Integer(toSend);
				window[toSend++] = newsupply;
				sendSupply(newsupply, wait_ack);
			}
			else
			{
				cache.add(newsupply);
			}
		}
		manager.updateMQPut();
	}

	/**
	 * @return The number of items in the message queue which
	 *         are not yet expedited to the receiver.
	 */
	public int getSize()
	{
		synchronized (rec)
		{
			return getSupplyCountInCache();
		}
	}

	/**
	 * Request to be notified when all the current messages contained in the
	 * queue have been received by the other side of the queue.
	 * 
	 * @throws MkvMQClosedException
	 */
	public void flush() throws MkvMQClosedException
	{
	    synchronized (rec)
		{
			if (is_closed)
				throw new MkvMQClosedException();
			if (!wait_ack && window[0] != null)
			{
				wait_ack = true;
	            try
	            {
	                rec.supply(new String[] { "_Status", "_AckFlag" }, new Object[] {
	                        new Integer(5), new Integer(++ack) });
	            }
	            catch (MkvException e)
	            {
	            }
			}
		}
	}

	/**
	 * Request to be notified when all the current messages contained in the
	 * queue have been received by the other side of the queue.
	 * More than one MkvMQAckReply Listener can be enqueued for notification.
	 * It's guaranteed they are called in FIFO order.
	 * @param ackReplyLner is the listener of acknowledgement notifications
	 * @throws MkvMQClosedException
	 */
	public void flush(MkvMQAckReplyListener ackReplyLner) throws MkvMQClosedException
	{
	    if (ackReplyLner == null)
	    {
	        throw new NullPointerException();
	    }
	    
	    synchronized (rec)
		{
			if (is_closed)
				throw new MkvMQClosedException();
			if (cache.isEmpty())
			{
				ackReplyListenersToCall.add(ackReplyLner);
	        	if (!wait_ack)
	        	{
					wait_ack = true;
		            try
		            {
		                rec.supply(new String[] { "_Status", "_AckFlag" }, new Object[] {
		                        new Integer(5), new Integer(++ack) });
		            }
		            catch (MkvException e)
		            {
		            }
	        	}
			}
			else
			{   // enqueue the flush behind the pending messages
				cache.add(ackReplyLner);
				enqueuedFlushes++;
			}
		}
	}
	
	/**
	 * Fails the queue with the given error
	 * 
	 * @throws MkvException
	 */
	public void setError(String error) throws MkvException
	{
		if (error == null)
			throw new NullPointerException();

		synchronized (rec)
		{
			if (is_closed)
			{
				throw new MkvException("Queue is closed");
			}
			else
			{
				this.error = error;
				try
				{
					rec.supplyError((byte) 3, error);
				}
				catch (MkvException e)
				{
				}
			}
		}
	}

	/**
	 * The close method closes the MkvMQ and, if a timeout is given, schedules
	 * its destruction.
	 * 
	 * @param timeout
	 *            the amount of time expressed in seconds that the publisher is
	 *            allowed to wait to allows the subscriber to empty the
	 *            messagequeue.
	 */
	public void close(int timeout)
	{
		synchronized (rec)
		{
			if (is_closed)
				return;
			is_closed = true;
			if (is_subscribed && !wait_ack && cache.isEmpty())
			{
				try
				{
					if (window[0] != null)
						rec.supply(new String[] { "_Status", "_AckFlag" },
								new Object[] { new Integer(5),
										new Integer(++ack) });
					else
						rec.supply(new String[] { "_Status", "_AckFlag" },
								new Object[] { new Integer(1),
										new Integer(0) });
				}
				catch (MkvException e)
				{
				}
			}
		}
		if (timeout > 0)
		{
			if (timer_req != null)
				manager.getTimer().cancel(timer_req);
			manager.getTimer()
					.schedule(rec, timeout * 1000000000L);
		}
	}

	/**
	 * Return an instance of the configuration structure used to create this mq.
	 * Changes made to the returned structure do not have any effect.
	 * 
	 * @return a clone of the mq configuration
	 */
	public MkvMQConf getConf()
	{
		return new MkvMQConf(conf);
	}

	/**
	 * Return the original type of this mq.
	 * 
	 * @return the name of the original type of this mq.
	 */
	public String getType()
	{
		return t_orig.getName();
	}

	/**
	 * Return the name of the MkvMQ.
	 * 
	 * @return the name of the MkvMQ.
	 */
	public String getName()
	{
		return rec.getName();
	}

	private class MkvMessageQueueRecord extends PrivateMkvRecord implements
			MkvTransactable,MkvSubscribeable,MkvTimeoutListener
	{
		MkvMessageQueueRecord(String name, MkvType type) throws MkvException
		{
			super(MkvMQ.this.manager.getMkv(), name,
					type.getName());
		}

		public void onCall(MkvTransactionCallEvent event)
		{
			if (timer_req != null && conf.getDisableTimeoutOnSubscribe())
				manager.getTimer().cancel(timer_req);

			MkvSupply sup = event.getSupply();

			if (conf.getSubscriber().length() > 0
					&& !conf.getSubscriber().equals(event.getCaller()))
			{
				try
				{
					event.setResult((byte) 3, "2:Unexpected subscriber {" + conf.getSubscriber()+"}");
				}
				catch (MkvException e)
				{
				}
				return;
			}

			++txCnt;
			int seqno_idx = getMkvType().getFieldIndex("_SeqNo");
			int status_idx = getMkvType().getFieldIndex("_Status");
			if (sup != null  && sup.isSet(status_idx))
			{
				try
				{
					int req_status = sup.getInt(status_idx);
					if (req_status == 1)
					{
							destroy();
							return;
					}
				}
				catch (MkvException e)
				{
					try
					{
						event.setResult((byte) 2,
								"2:_Status field is not integer type");
					}
					catch (MkvException e1)
					{
					}					
					return;
				}

			}

			if (sup != null && sup.isSet(seqno_idx))
			{
				int seqno;
				try
				{
					seqno = sup.getInt(seqno_idx);
				}
				catch (MkvException e)
				{
					try
					{
						event.setResult((byte) 2,
								"2:_SeqNo field is not integer type");
					}
					catch (MkvException e2)
					{
					}
					return;					
				}

				if (seqno >= 0 && seqno <= window.length)
				{
					try
					{
						event.setResult((byte) 0, "0:Ok _SeqNo {"+seqno+"}");
					}
					catch (MkvException e)
					{
					}
				}
				else
				{
					try
					{
						event.setResult((byte) 3,
								"3:_SeqNo value is not valid {"+seqno+"}");
					}
					catch (MkvException e1)
					{
					}
					return;
				}

				List clonedList = null;
				synchronized (rec)
				{
					is_subscribed = true;
					lastAck = seqno - 1;
					if (seqno >= toSend)
					{
						clonedList = new LinkedList();
						while (!ackReplyListenersToCall.isEmpty())
						{
							clonedList.add(ackReplyListenersToCall.remove(0));
						}
						sendFlow();
					}
					else
						sendReplay(seqno, true);
				}
				if (clonedList != null)
				{
					while (!clonedList.isEmpty())
					{
						MkvMQAckReplyListener lner = (MkvMQAckReplyListener) clonedList.remove(0);
						lner.onAckReply(MkvMQ.this);	
					}
				}
				MkvMQ.this.congested = isSuscribedByCongested(); 
			}
			else
			{
				try
				{
					event.setResult((byte) 1,
							"1:_SeqNo field missing");
				}
				catch (MkvException e)
				{
				}
			}
		}

		public void onTimeout()
		{
			destroy();
		}

		public void onSubscribe()
		{
			if(!isRemotelySubscribed()){
				if ((conf.isExpireOnUnsubscribe()) && txCnt != 0)
					destroy();
				else
					try
					{
						flush();
					}
					catch (MkvException e)
					{
					}
				MkvMQ.this.congested = true;
			}
		}
		

	}

	private void sendFlow()
	{
		synchronized(rec){
			Arrays.fill(window, null);
			toSend = 0;
			lastAck = -1;
			if (cache.isEmpty())
			{
				wait_ack = false;
				try
				{
					rec.supply(new String[] { "_Status", "_AckFlag" }, new Object[] {
									new Integer(is_closed ? 1 : 4),
									new Integer(0) });
				}
				catch (MkvException e)
				{
				}
				return;
			}

			wait_ack = true;
			int i = 0;
			while (i < conf.getFlowSize() && !cache.isEmpty())
			{
				Object elem = cache.remove(0);
				if (!(elem instanceof MkvMQAckReplyListener))
				{	// first or following updates of the flow
					Object[] values = (Object[]) elem;		
					window[i] = values;
					if (cache.isEmpty() || i == conf.getFlowSize() - 1)
					{	// does not use all the space available in the window, but there are no messages following the last one added
						// or the window is fully used and this message is the last one
						values[values.length - 1] = new Integer(++ack);
						values[values.length - 3] = new Integer(5);
						while (!cache.isEmpty())
						{
							elem = cache.get(0);
							if (!(elem instanceof MkvMQAckReplyListener)) break;
							ackReplyListenersToCall.add(elem);
							cache.remove(0);
							enqueuedFlushes--;
						}
					}
					else
					{   // does not use all the space available in the window, and there are still enqueued messages
						values[values.length - 1] = new Integer(0);
						values[values.length - 3] = new Integer(2);
					}
					values[values.length - 2] = new Integer(toSend++);
					++i;
				}
				else
				{	// an enqueued flush ends the flow at the previous message
					ackReplyListenersToCall.add(elem);
					enqueuedFlushes--;
					while (!cache.isEmpty())
					{
						elem = cache.get(0);
						if (!(elem instanceof MkvMQAckReplyListener)) break;
						ackReplyListenersToCall.add(elem);
						enqueuedFlushes--;
						cache.remove(0);
					}
					
					Object[] values = window[i - 1];
					values[values.length - 1] = new Integer(++ack);
					values[values.length - 3] = new Integer(5);
					break;
				}
			}
		}
		sendReplay(0, false);
	}

    private int getSupplyCountInCache()
    {
    	return cache.size() - enqueuedFlushes;
    }
	
    private void sendReplay(int seqno, boolean replay)
    {	    
		for (int i = seqno; i < window.length; ++i)
		{
			Object[] values = window[i];
			if (values == null)
				break;
			if (replay)
				if (i == window.length - 1 || window[i + 1] == null)
				{
					values[values.length - 1] = new Integer(++ack);
					values[values.length - 3] = new Integer(5);
				}
				else
				{
					values[values.length - 3] = new Integer(3);
				}

			sendSupply(values, i == window.length - 1 || window[i + 1] == null);
		}
    }
    
    private void sendSupply(Object[] values, boolean flush)
    {
		try
		{
			if (flush)
				manager.getMkv().getPlatform().startFlushBlock();
			rec.supply(MkvSupplyFactory.create(values));
		}
		catch (MkvException e)
		{
		}
		finally
		{
			if (flush)
				manager.getMkv().getPlatform().endFlushBlock();
		}
    }
}
