/*
 * Resolves the type name of a published record, chain or pattern, waiting up to a timeout for it
 * to appear. getPublishObjectNameFromRecName registers this object as a publish listener and looks
 * the name up. If the name is absent, it waits on its own monitor until onPublish stores a
 * matching object in the shared _nameObj field and notifies. The listener is removed in finally on
 * every path, and the object's kind then selects how its type name is read.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPattern;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.tprm.robotframework.RFException;

public class TypeMonitor implements MkvPublishListener{
	
	MkvObject _nameObj = null;
	String _recName = "";
	
	public String getPublishObjectNameFromRecName(String recOrChainName, long timeout) throws RFException {
		// The listener is added before the lookup, and onPublish shares this monitor. A publish
		// arriving between the lookup and the wait is therefore held until wait releases the lock,
		// and is not lost.
		Mkv.getInstance().getPublishManager().addPublishListener(this);
		String res = null;
		_recName = recOrChainName;
		long starttime = System.currentTimeMillis();
		try {
		synchronized(this){
			_nameObj = Mkv.getInstance().getPublishManager().getMkvObject(recOrChainName);
			while (_nameObj == null){
				try {
					// Each wait may last the full timeout, and the elapsed check below ends the
					// loop. A timeout of 0 makes wait block until a notification.
					wait(timeout);
				} catch (InterruptedException e) {
					throw new RFException(e.getMessage());
				}
				if (_nameObj != null || (System.currentTimeMillis() - starttime > timeout) )
					break; 
			}
			if (_nameObj == null){
				throw new RFException("TIMEOUT");
			}
		}
		} finally {
			Mkv.getInstance().getPublishManager().removePublishListener(this);
		}

		switch(_nameObj.getMkvObjectType().intValue()){
		case MkvObjectType.CHAIN_code:
			MkvChain chain = (MkvChain) _nameObj;
			res = chain.getType();
			break;
		case MkvObjectType.RECORD_code:
			MkvRecord r = (MkvRecord) _nameObj;
			res = r.getMkvType().getName();
			break;
		case MkvObjectType.PATTERN_code:
			MkvPattern pat = (MkvPattern) _nameObj;
			res = pat.getType();
			break;
		default:
			throw new RFException("RecName must be a record, a chain or a pattern");
		}
		if (res == null){
			throw new RFException("provided object has not a type");
		}
		return res;
	}

	@Override
	public void onSubscribe(MkvObject obj) {
	}

	@Override
	public synchronized void onPublish(MkvObject object, boolean start, boolean dwl) {
		if (object.getName().compareTo(_recName) == 0){
			_nameObj = object;
			notifyAll();
		}
	}

	@Override
	public void onPublishIdle(String component, boolean start) {
	}

}
