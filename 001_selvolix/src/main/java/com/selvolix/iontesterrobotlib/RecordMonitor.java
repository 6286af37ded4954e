package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPattern;
import com.selvolix.mkv.MkvPersistentChain;
import com.selvolix.mkv.MkvPersistentRecordSet;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;

// monitor for a specific record, list of records, chain, etc.
public class RecordMonitor implements MkvChainListener, MkvRecordListener, MkvPublishListener {

	private String _result = null; 
	private String[] _fields = null;
	private String[] _values = null;
	private String _waitForPattern;
	private boolean _allRequired = true;
	
	// _fields and _values initializers
	private void _initValues(String[] valuePairs) {
		// valuePairs alternates field and value, so an odd length runs past the end at i+1.
		// Example: {"A","1","B","2"} gives fields {A,B} and values {"1","2"}.
		_fields = new String[valuePairs.length/2];
		_values = new String[valuePairs.length/2];
		for ( int i=0; i < valuePairs.length; i=i+2) {
			_fields[i/2] = valuePairs[i];
			_values[i/2] = valuePairs[i+1];
		}
	}
	
	// wait until _result is set to a non-empty value or the timeout expires
	private void _wait(long timeout) {
		long t0 = System.currentTimeMillis();
		
		synchronized (this) {			
			// The loop absorbs unrelated wake-ups, and an empty _result counts as no match. The
			// remaining time is read once and the wait is skipped when none is left, e.g. timeout
			// 1000 with 300 ms elapsed gives wait(700).
			while ((_result == null || _result.isEmpty()) && System.currentTimeMillis() - t0 < timeout) {
				try {
					long remaining = timeout - (System.currentTimeMillis() - t0);
					if (remaining > 0) {
						wait(remaining);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
	
	// waits for this pattern to be published, monitors it for fields in values, returns the first
	// record which matches all or any of the field/value pairs (depending on allRequired)
	public synchronized String monitorPattern(String pattern, long timeout, String[] valuePairs)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		if (!pattern.endsWith("."))
			pattern = pattern+".";
		_result = null;
		_initValues(valuePairs);

		_waitForPattern = pattern;
		// wait for publish notification to arrive to onPublish (the first notification arrives when the pattern is published):
		synchronized (this) {
			Mkv.getInstance().getPublishManager().addPublishListener(this);
			try {
				// A single wait that ends on the first matching pattern publication or at timeout;
				// which of the two happened is not checked.
				wait(timeout);
			} catch (InterruptedException e) {			
			}
		}
		
		Mkv.getInstance().getPublishManager().removePublishListener(this);
		MkvPattern p = Mkv.getInstance().getPublishManager().getMkvPattern(_waitForPattern);
		if (p == null) {
			return _result;
		}
		// subscribe to the fields given in valuePairs
		p.subscribe(_fields, this);
		// The timeout applies again here, so the whole call can take about twice the timeout.
		_wait(timeout);
		p.unsubscribe(this);
		return _result;
	}
	
	// returns the first record under the table matching the field/value pairs
	// or an empty string if the timeout expires
	public String monitorTable(String table, long timeout, String[] valuePairs) {
		if (!table.endsWith("."))
			table = table+".";
		// Starts as "" rather than null, which the isEmpty checks rely on; "" is returned when
		// nothing matches.
		_result = "";
		
		_initValues(valuePairs);

		Mkv.getInstance().getPublishManager().addPublishListener(this);
		MkvPersistentRecordSet s = Mkv.getInstance().getSubscribeManager().persistentSubscribe(this, _fields);
		
		// A full first wait happens before any table record is added, so the total can reach twice
		// the timeout.
		_wait(timeout);

		// subscribe to all records under the table:
		for (Object recObj : Mkv.getInstance().getPublishManager().getMkvRecords()) {
			MkvRecord rec = (MkvRecord)recObj;
			// Names ending in "." are skipped so only records, not the table entry itself, are
			// added.
			if (rec.getName().startsWith(table) && ! rec.getName().endsWith(".")) {
				s.add(rec.getName());
			}
		}
		
		// check that _result is not empty, or wait for timeout
		synchronized (this) {
            if (_result.isEmpty()) {
                // wait for a matching update
                _wait(timeout);
            }
        }

		s.close();
		Mkv.getInstance().getPublishManager().removePublishListener(this);

		return _result;
	}
	
	// not implemented, always returns null
	public String monitorTradeByExtId(String curr, String source, long timeout, String extId, String extSrc) {
		return null;
	}
	
	// returns first updated record under chain
	// or empty string if timeout expires
	public String monitorChain(String chain, long timeout, String[] valuePairs, boolean allRequired) throws TPRMTesterException { 
		// This stays set for later three-argument calls on the same instance, which do not reset
		// it.
		_allRequired = allRequired;
		return monitorChain(chain, timeout, valuePairs);
	}
	
	// returns first fully updated record
	// matching any/all of field=value pairs 
	// given in valuePairs (as field1,value1,field2,value2,...)
	//
	// waits for timeout milliseconds for any chain element to be updated
	// 
	// values are compared with the string form of the supplied field values
	public String monitorChain(String chain, long timeout, String[] valuePairs) throws TPRMTesterException {
		_result = "";
		_initValues(valuePairs);
				
		MkvPersistentChain c = Mkv.getInstance().getSubscribeManager().persistentSubscribe(chain, this, this, _fields);
		
		// wait until timeout or a matching record arrives to onFullUpdate:
		synchronized (this) {
            if (_result.isEmpty()) {
                _wait(timeout);
            }
        }
		
		// Existence is checked only after the wait, so a missing chain costs the whole timeout
		// before the exception.
		if (Mkv.getInstance().getPublishManager().getMkvObject(chain) == null) {
			c.close();
			throw new TPRMTesterException(String.format("chain '%s' not found", chain));
		}
		c.close();
		return _result;
	}
	
	// helper - check if r's fields' values match field/value pairs: 
	private boolean _check(MkvRecord r, String[] fields, String[] values, boolean allRequired) {
		MkvSupply supply = r.getSupply();
		if (supply == null) {
			return false;
		}
		boolean result = true;
		for (int i=0; i < fields.length; i++) {			
			int ix = r.getMkvType().getFieldIndex(fields[i]);
			Object val = null;
			try {
				val = supply.getObject(ix);
			} catch (MkvException e) {				
			}

			if (val == null) { // field is missing
				if (allRequired) {
					return false;
				}
				result = false;
				continue;
			}
			if (val.toString().equals(values[i])) { // values match 
				if (!allRequired) {
					return true;
				}
			} else {
				if (allRequired) {
					return false;
				}
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public void onFullUpdate(MkvRecord r, MkvSupply supply, boolean download) {
		synchronized(this) {
			// record the matching record name and wake up the waiting thread
			if (_check(r, _fields, _values, _allRequired)) {
				_result = r.getName();
				notifyAll();
			}
		}	
	}

	@Override
	public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean download) {
		
	}

	// MkvChainListener callback:
	@Override
	public void onSupply(MkvChain chain, String id, int index, MkvChainAction action) {
	}

	// MkvPublishListener callback:
	@Override
	public void onPublish(MkvObject mkvObject, boolean start, boolean download){
		synchronized (this) {
			if (_waitForPattern != null && (mkvObject instanceof MkvPattern) )
				if (mkvObject.getName().startsWith(_waitForPattern)) {
					notifyAll();
				}
		}
	}	
	@Override
	public void onPublishIdle(String component, boolean start){}
	
	@Override
	public void onSubscribe(MkvObject mkvObject) {	}	
}
