/*
 * Waits for a named MKV object to be published. get first asks the publish manager for the object
 * and, if it is absent, waits up to the timeout on this listener's monitor. onPublish stores a
 * matching object and notifies the waiter. Both methods are synchronized, so a publish that
 * arrives between the lookup and the wait is not lost.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.events.MkvPublishListener;

public class RFPublishListener implements MkvPublishListener {
	private String _objName;
	private MkvObject _res;
	
	public RFPublishListener(String objName) {
		_objName = objName;
		_res = null;
	}
	
	synchronized public MkvObject get(long timeout) throws RFException {
		_res = Mkv.getInstance().getPublishManager().getMkvObject(_objName);
		if(_res == null) {
			try {
				// The wait ends on notify, timeout, interrupt or a spurious wakeup, and a timeout
				// of 0 waits until notified; in each case the null check below decides the result.
				wait(timeout);
			}
			catch (InterruptedException ex){
				
			}
		}
		if(_res == null) {
			throw new RFException(String.format("Object %s not found", _objName));
		}
		return _res;
	}

	@Override
	synchronized public void onPublish(MkvObject object, boolean start, boolean dwl) {
		if(object.getName().equals(_objName)) {
			_res = object;
			notify();
		}
	}

	@Override
	public void onPublishIdle(String component, boolean start) {
	}

	@Override
	public void onSubscribe(MkvObject obj) {
	}

}
