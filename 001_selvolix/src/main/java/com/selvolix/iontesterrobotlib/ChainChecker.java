/*
 * Lets test keywords wait for a chain to be published and for records to appear in it, count its
 * records, or dump its cached records to a text file. The constructor registers the instance as a
 * publish listener, and the checking methods subscribe it to each chain they look up. onPublish
 * and onSupply call notifyAll, so the waits in _getChain, recordsBelongToChain and chainCount can
 * end early. All waiting and notifying uses this object's monitor.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.tprm.robotframework.RFCache;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFRecord;
import com.selvolix.tprm.robotframework.subscribers.RFChainSubscriber;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public class ChainChecker implements MkvPublishListener, MkvChainListener {
	public ChainChecker() {
		Mkv.getInstance().getPublishManager().addPublishListener(this);
	}
	private long count(MkvChain c) {	return c.size();	}
	
	/**
	 * Name of the chain _getChain is waiting for. onPublish compares each published object's name
	 * with it and wakes waiters on a match; null means no wait is pending.
	 */
	private String s_waitForChain = null;
	
	/**
	 * Returns true only when every given record is in the chain, so an empty array passes. A name
	 * that MKVNames rejects is treated as washed and prefixed with the chain's table pattern:
	 * record R on a chain whose pattern is P is looked up as P.R. A failure to get the pattern
	 * becomes a TPRMTesterException carrying its message.
	 */
	private boolean check(MkvChain c, String prefix, String[] records) throws TPRMTesterException {
		for(int i = 0;i < records.length;i++) {
			String s = records[i];
			
			try {	new MKVNames().testRecordChainName(records[i]);	} catch (TPRMTesterException e) {
				/* Record was probably a washed name, lets try to expand it */
				try {
					/* Prefix the table pattern of the chain: <TABLEPATTERN>.<RECORDNAME>  */
					s = new StringBuilder(String.valueOf(new MKVNames().getTablePattern(c.getName()))).append(".").append(records[i]).toString();
				} catch (Exception ee) {
					throw new TPRMTesterException(ee.getMessage());
				}
			}
			
			if (!c.contains(s)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Looks the chain up and, if it is absent, waits up to timeout ms or until onPublish sees its
	 * name, then looks once more. It throws if the chain is still absent, so it never returns
	 * null. A timeout of 0 waits with no limit, as Object.wait(0) does.
	 */
	private MkvChain _getChain(String chain_name,long timeout) throws MkvException, TPRMTesterException {
		MkvChain r = null;
		synchronized(this) {
			/*  Will wait around for chain to be published if not available */
			s_waitForChain = chain_name;
			r = Mkv.getInstance().getPublishManager().getMkvChain(chain_name);
			if (r == null) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {}
				/*  If it hasn't arrived in time, quit */
				r = Mkv.getInstance().getPublishManager().getMkvChain(chain_name);
				s_waitForChain = null;
			}
		}
		
		if (r != null) {
			return r;
		}
		/* Throw exception on errors */
		throw new TPRMTesterException(String.format("Chain '%s' does not exist!", chain_name));

	}
	
	/**
	 * Subscribes so that onSupply wakes the loop, then reruns check every 100 ms or on
	 * notification. It returns true once all records are present, or false once more than timeout
	 * ms have passed since the loop began. _getChain may already have spent up to timeout, so the
	 * total wait can approach twice timeout.
	 */
	public synchronized boolean recordsBelongToChain(String chain_name,long timeout,String ...rec_names) throws MkvException, TPRMTesterException {
		
		MkvChain c = _getChain(chain_name, timeout);
		if (c != null) {
			c.subscribe(this);
		} else {	return false;	}
		
		boolean passed = false;
		long n = System.currentTimeMillis();
		
		synchronized(this) {
			/*  Will wait around for records to be added to chain */
			while(!(passed = check(c,chain_name,rec_names))) {
				if ((System.currentTimeMillis() - n) > timeout) {
					return false;
				}
				
				try {
					wait(100);
				} catch (InterruptedException e) {}
			}
		}
		
		if (passed == false) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Waits once after subscribing. The wait ends after download_timeout ms or at the first
	 * notification, whichever comes first, and the size returned is whatever has arrived by then.
	 */
	public synchronized long chainCount(String chain_name,long chain_timeout,long download_timeout) throws MkvException, TPRMTesterException {
		MkvChain c = _getChain(chain_name, chain_timeout);
		if (c != null) {
			c.subscribe(this);
			
			try {
				wait(download_timeout);
			} catch (InterruptedException e) {}
			
			return count(c);
		}
		
		return -1;
	}
	
	/**
	 * With download_timeout <= 0 this polls every 100 ms, with no limit, until the subscriber's
	 * first snapshot arrives. Otherwise it waits up to download_timeout ms on the monitor. Either
	 * way the cache is then read with timeout.
	 */
	public synchronized void chainDump(String chain_name,long timeout,long download_timeout,String path) throws MkvException, TPRMTesterException, RFException {
		RFChainSubscriber chain = new RFChainSubscriber(chain_name);

		RFCache<RFRecord> records;
		
		if (download_timeout <= 0) {
			
			while(chain.firstSnapshotArrived() == false) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			records = chain.getCachedRecord(timeout);
		} else {
			try {
				wait(download_timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			records = chain.getCachedRecord(timeout);
		}
		
		// A failure to open the file becomes a TPRMTesterException before any output is written.
		FileWriter fw = null;
		try {
			fw = new FileWriter(path);
		} catch (IOException e) {
			throw new TPRMTesterException(e.getMessage());
		}
		
		PrintWriter pw = new PrintWriter(
				fw);
		try {
		
		// Writes a header line, then one line per record in the form RecordName {R1} {Qty} {10},
		// repeating {field} {value} for each field.
		pw.println(new StringBuilder("ChainName {").append(chain_name).append("}\tNumRecord {").append(records.size()).append("}").toString());
		for(Iterator<RFRecord> it = records.iterator();it.hasNext();) {
			StringBuilder build = new StringBuilder();
			RFRecord rec = it.next();
			
			build.append("RecordName {");
			build.append(rec.getName());
			build.append("}");
			
			String[] fields = rec.getFieldNames();
			
			for(int i = 0;i < fields.length;i++) {
				build.append(" {"); build.append(fields[i]); build.append("} {");
				build.append(rec.get(fields[i]).getValue().toString());
				build.append("}");
			}
			
			pw.println(build.toString());
		}
		pw.flush();
		} finally {
			// Closing the PrintWriter also closes the FileWriter beneath it, even when formatting
			// throws.
			pw.close();
		}
	}

	@Override
	public void onSubscribe(MkvObject object) {	}

	/**
	 * Wakes waiters only when the published object is the chain _getChain is waiting for.
	 */
	@Override
	public synchronized void onPublish(MkvObject object, boolean isSnapshot, boolean isLast) {
		if (s_waitForChain != null) {
			if (s_waitForChain.equals(object.getName())) {
				notifyAll();
			}
		}
	}

	@Override
	public void onPublishIdle(String name, boolean idle) {

	}

	/**
	 * Any change to a subscribed chain wakes all waiters, and each rechecks its own condition.
	 */
	@Override
	public synchronized void onSupply(MkvChain chain, String recordName, int position, MkvChainAction action) {
		notifyAll();
	}
}
