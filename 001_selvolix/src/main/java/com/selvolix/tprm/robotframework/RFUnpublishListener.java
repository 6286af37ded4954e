/*
 * Watches MKV publish events for one object name and records when that object is unpublished,
 * waking any thread waiting on the given subject object. The flag starts true when the object is
 * not currently published and is read under the listener's lock.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.tprm.mkv.MkvLogger;

public class RFUnpublishListener implements MkvPublishListener
{
	private MkvLogger logger = MkvLogger.getLogger();

	private Object _notifySubject;
	private String _objName;
	private boolean _unpublished;
	
	public RFUnpublishListener(String objName
			                  ,Object notifySubject)
	{
		_objName = objName;	
		_notifySubject = notifySubject;
		MkvObject mkvObject = Mkv.getInstance().getPublishManager().getMkvObject(objName);
		_unpublished = (mkvObject == null);
	}
	
	synchronized public boolean getUnpublished()
	{
		return _unpublished;
	}

	synchronized public void onPublish(MkvObject mkvObject, boolean start, boolean download)
	{
		if (start)
		{
			// Events with start set are ignored; only the other case can mark the object
			// unpublished.
			return; // No Op
		}
		if (!_objName.equals(mkvObject.getName()))
		{
			return; // No Op
		}
		_unpublished = true;
		Log("onPublish(%s, download=%b) orig {%s} from {%s}", 
				mkvObject.getName(), download,
				mkvObject.getOrig(), mkvObject.getFrom());
		
		// Waiters must hold the subject's monitor to be woken, and the flag is set first so they
		// see it on waking.
		synchronized (_notifySubject)
		{
			_notifySubject.notifyAll();
		}
		
	}

	synchronized public void onPublishIdle(String component, boolean start)
	{
	}
	
	public void onSubscribe(MkvObject mkvObject)
	{
	}
	
	public void Log(String msg)
    {
    	logger.add(String.format("RFUnpublishListener> {%s} unpublished {%b} %s",_objName,
    			_unpublished,
    			msg));
    }
    public void Log(String fmt, Object... args)
    {
    	Log(String.format(fmt, args));
    }
 }
