/*
 * Offers test steps that fetch MKV records and read their fields. getRecord builds a filter record
 * from name and value pairs, subscribes to those field names, waits up to the timeout for the
 * cached record, and returns it only if every filter field matches. getChainRecords does the same
 * for each record of a chain and always unsubscribes afterwards. Every lookup is written to the
 * shared logger, prefixed with the context given at construction.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.robotframework.subscribers.RFChainSubscriber;
import com.selvolix.tprm.robotframework.subscribers.RFRecordSubscriber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFRunner {
	
	private MkvLogger logger = MkvLogger.getLogger();
	private Object logContext;
	
	public RFRunner(Object logContext) {
		this.logContext = logContext;
	}
	
	public RFRecord getRecord(String recName, long timeout, String... values) throws RFException {
		
		RFRecord record = new RFRecord(recName, values);
		
		// With no value pairs the filter is empty, so any supplied record found under that name is
		// returned.
		String[] fields = record.getFieldNames();
		
		RFRecordSubscriber r = new RFRecordSubscriber(recName, fields);
		RFCache<RFRecord> cache = r.getCachedRecord(timeout);
		
		RFRecord suppliedRec = cache.get(recName);
		
		// A missing record and a field mismatch raise the same not-found error.
		if (suppliedRec == null || !record.match(suppliedRec)) {
			throw new RFException(String.format("record '%s' not found", recName));
		} else {
			Log("Returning RFRecord:" + suppliedRec.getFieldsAndValuesString());
			return suppliedRec;	
		}
	}
	
    public RFRecord[] getChainRecords(String chain, 
    		                          long timeout,
    		                          String[] valuePairs, 
    		                          String... subscribeFields) throws RFException {
    	
    	RFRecord[] resArray;
		RFChainSubscriber chainSub = new RFChainSubscriber(chain, subscribeFields);
    	try
    	{    		
    		RFRecord filterRecord = new RFRecord("filterRec",valuePairs);
    		RFCache<RFRecord> cache = chainSub.getCachedRecord(timeout);
    		Iterator<RFRecord> it = cache.iterator();
    		List<RFRecord> result = new ArrayList<RFRecord>();
   		
    		while(it.hasNext()) { 
    			RFRecord r = it.next();
    			// Records lacking any filter field, or differing in one, are left out; an empty
    			// valuePairs array keeps them all.
    			if (filterRecord.match(r))
    			{	
    				result.add(r);
    			}
    		}
    		
          	resArray = new RFRecord[result.size()];
           	result.toArray(resArray);
    	}
    	finally
    	{  
    		// Runs even when filtering throws, so the chain subscription does not outlive the
    		// call.
    		chainSub.unsubscribeListeners();
    	}
    	
    	Log("getChainRecords RETURNS> resCnt=%d", resArray.length);
    	
    	return resArray;
    }
    
    public RFRecord getFirstRecordFromListByValue(RFRecord[] recs, 
    		                                   String... fields) throws RFException {
		
    	RFRecord filterRecord = new RFRecord("filterRec", fields);
   		
		for(int i=0; i<recs.length; i++) { 
			RFRecord r = recs[i];
			if (filterRecord.match(r)) { 
				return r;
			}
		}
		
    	// A placeholder with no fields is returned instead of null when nothing matches.
    	return new RFRecord("EmptyRec");
	}

 	/**
	 * get record value for a given a rf record
	 * @param rec - the given rf record
	 * @param fieldName - field to return
	 * @return a string of the value of the field   
	 */
	public String getRecordValue(RFRecord rec, String fieldName) throws RFException {
		
        RFField fld = rec.get(fieldName);
        Log("Get {" + fieldName + "} from RFRecord: " + rec.getFieldsAndValuesString());
        
		if (fld != null) {
			return fld.toString();
		}  else {
			throw new RFException(String.format("field '%s' not found on record '%s'", fieldName, rec.getName()));
		}
	}
	
	/**
	 * get record value for a given a record name
	 * @param recName - the given record name
	 * @param fieldName - field to return
	 * @return a string of the value of the field  
	 */
	public String getRecordValue(String recName, long timeout, String fieldName) throws RFException {
		// No value pairs are passed, so any record found under recName is accepted.
		RFRecord rec = this.getRecord(recName, timeout);
		return this.getRecordValue(rec, fieldName);
	}
	
	private void Log(String msg)
    {
    	// logContext must be non-null, because its toString is called on every log line.
    	logger.add(String.format("RFRunner> {%s} %s",logContext.toString(),msg));
    }
    private void Log(String fmt, Object... args)
    {
    	Log(String.format(fmt, args));
    }

}
