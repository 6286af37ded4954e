/*
 * Waits for named records on the Mkv platform and compares their supplied field values against
 * expected values for test steps. _getRecord blocks on this instance's monitor until the record is
 * known or the timeout lapses, and onPublish wakes it when the published name equals
 * s_waitForRecord. getRecordValue and checkRecord then subscribe to the needed fields and wait on
 * the same monitor, which onFullUpdate wakes. The static check compares values by field type and
 * writes one message segment per mismatch into a caller-owned StringBuilder. The constructor
 * registers the instance for publish events, so it must run before any wait can be woken.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.util.FieldsAndValues;
import com.selvolix.tprm.util.UtilDate;
import com.selvolix.tprm.util.UtilDouble;

public class RecordChecker implements MkvPublishListener, MkvRecordListener {
	public RecordChecker() {
		// required to receive a notification when the desired record is published
		Mkv.getInstance().getPublishManager().addPublishListener(this);
	}
	
	/**
	 * Unpacks FieldsAndValues into parallel value and name arrays, which must line up index by
	 * index with fieldIndexes.
	 */
	public static boolean check(MkvSupply supply, boolean checkAllFields, int[] fieldIndexes, FieldsAndValues fieldsAndValues, StringBuilder errMsg) throws TPRMTesterException {
		return check(supply, checkAllFields, fieldIndexes, fieldsAndValues.getValues(), fieldsAndValues.getFieldNames(), errMsg);
	}
	
	/**
	 * Returns false at once if the supply is null, a field is unset or has no type, or reading it
	 * throws. Otherwise every listed field is compared and the result is true only if none
	 * mismatched. values[i] and names[i] belong to fieldIndexes[i]. Types other than string, real,
	 * int, date and time are not compared.
	 */
	public static boolean check(MkvSupply supply, boolean checkAllFields, int[] fieldIndexes, Object[] values, String[] names, StringBuilder errMsg) throws TPRMTesterException {
		if (supply == null) {
			return false;
		}
		// Clearing happens after the null-supply test, so a null supply leaves the previous text
		// in errMsg.
		errMsg.setLength(0);
		boolean checkFieldPassed = true;
		for (int i=0; i < fieldIndexes.length; i++) {
			Object suppliedFieldValue = null;
			try {
				if (supply.isSet(fieldIndexes[i]))
					suppliedFieldValue = supply.getObject(fieldIndexes[i]);
			} catch (MkvException e) {
				e.printStackTrace();
				return false;
			}
			
			// An unset field counts as not yet available, so checkRecord keeps polling instead of
			// reporting a value mismatch.
			if (suppliedFieldValue==null) {
				return false;
			}
			
			MkvFieldType suppliedFieldType = null;
			try {
				suppliedFieldType = supply.getType(fieldIndexes[i]);
			} catch (MkvException e) {
				e.printStackTrace();
				return false;
			}
			if (suppliedFieldType == null) {
				return false;
			}

			switch (suppliedFieldType.intValue()) {
			case MkvFieldType.STR_code:
				{
					String actualValue = suppliedFieldValue.toString();
					String expectedValue = values[i].toString();
					// Both sides are compared as exact strings, so an expected Integer 5 matches a
					// supplied "5".
					if (! expectedValue.toString().equals(actualValue)) {
						String fieldName = names[i];
						errMsg.append(" Field {").append(fieldName).append("} Expected {").append(expectedValue).append("} Actual {").append(actualValue).append("}");
						checkFieldPassed = false;
					}
				}
				break;
			case MkvFieldType.REAL_code:
			{
				// Reals use UtilDouble.almostEqual rather than ==, so small rounding differences
				// still pass.
				double expectedValue =  UtilDouble.valueOf(values[i]);
				double actualValue = UtilDouble.valueOf(suppliedFieldValue);
				if (! UtilDouble.almostEqual(expectedValue, actualValue)) { 
					errMsg.append(" Field {").append(names[i]).append("} Expected {").append(expectedValue).append("} Actual {").append(actualValue).append("}");
					checkFieldPassed = false;
				}
			}
			break;
			case MkvFieldType.INT_code:
			case MkvFieldType.DATE_code:				
			case MkvFieldType.TIME_code:
				{
					int expectedValue;
					int actualValue;
					// The expected value is parsed as an int first, for example "42" gives 42
					// compared with the supplied Integer. If the text is not numeric, both sides
					// are converted through UtilDate.getDate and compared as ints.
					try {
						expectedValue = Integer.valueOf(values[i].toString());
						actualValue = (Integer)suppliedFieldValue;
					}
					catch(NumberFormatException e) {
						// must be a date field
						expectedValue = UtilDate.Instance().getDate(values[i]);
						actualValue = UtilDate.Instance().getDate(suppliedFieldValue);
					}
					
					if (expectedValue != actualValue) {
						errMsg.append(" Field {").append(names[i]).append("} Expected {").append(expectedValue).append("} Actual {").append(actualValue).append("}");
						checkFieldPassed = false;
					}
				}
				break;
			default:
				break;
			}
		}
		return checkFieldPassed;		
	}	
	
	/**
	 * The name is stored under the lock so onPublish can match it, and wait releases the lock so
	 * that synchronized callback can run. There is only one bounded wait, then one re-read.
	 * Callers never get null because an absent record throws.
	 */
	protected MkvRecord _getRecord( final String full_name, long timeout) throws MkvException, TPRMTesterException {
		MkvRecord r = null;		
		
		synchronized (this) {
			s_waitForRecord = full_name;
			
			r = Mkv.getInstance().getPublishManager().getMkvRecord(full_name);
			if( r == null ) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {}
				r = Mkv.getInstance().getPublishManager().getMkvRecord(full_name);
			}
			
			// Cleared before leaving the lock so later publishes of this name no longer notify.
			s_waitForRecord = null;
		}
		
		if (r != null) {
			return r;
		}
		throw new TPRMTesterException("Record does not exist! RecordName {" + full_name + "}");
	}
	
	public synchronized String getRecordValue(String rec_name, long timeout, String field) throws TPRMTesterException, MkvException {
		// The deadline is set before waiting for the record, so both waits share one budget. For
		// example, timeout 2000 with 1500 ms spent finding the record leaves 500 ms for the field.
		long expirationTime = System.currentTimeMillis()+timeout;
		
		MkvRecord r = _getRecord(rec_name, timeout);
		int ix = r.getMkvType().getFieldIndex(field);
		// A negative index means the type has no such field, which ends in the exception below.
		if (ix >= 0) {
			int ixs[] = new int[1];
			ixs[0] = ix;
			
			synchronized (this) {
				// Subscribing with this as listener lets onFullUpdate wake the waits below. The
				// re-entrant lock is already held by the synchronized method.
				r.subscribe(ixs, this);
				MkvSupply supply = r.getSupply();
				if (supply == null) {
					try {
						long remaining = expirationTime - System.currentTimeMillis();
						if (remaining > 0) {
							wait(remaining);
						}
					} catch (InterruptedException e) {
						// ignore
					}
					supply = r.getSupply();
				} 
						
				if (supply != null) {
					Object vv = null;
					try {
						vv = supply.getObject(ix);
					}catch(MkvException e) {
						// ignore
					}					
					// The second wait gives a full update time to fill the field, and afterwards
					// the same supply object is read again.
					if (vv == null) {
						try {
							long remaining = expirationTime - System.currentTimeMillis();
							if (remaining > 0) {
								wait(remaining);
							}
						} catch (InterruptedException e) {}
					}
					try {
						vv = supply.getObject(ix);
					}catch(MkvException e) {
						// ignore
					}
					if (vv != null) {
						return vv.toString();
					}
				}
			}
		}
		// Reached for an unknown field, a supply that never arrives, or a value still null at the
		// deadline.
		throw new TPRMTesterException("Failed retrieving field "+field+"!");
	}	

	/**
	 * Re-runs check until it passes or the shared deadline passes. Each pass is woken by a full
	 * update or by a 100 ms wait. On timeout, one more check refreshes errMsg with the latest
	 * values before logging and returning false.
	 */
	public synchronized boolean checkRecord(String rec_name, long timeout, Object[] params, final StringBuilder errMsg) throws MkvException, TPRMTesterException {
		long expiration_time = System.currentTimeMillis()+timeout;
		
		MkvRecord r = _getRecord(rec_name, timeout);

		if( r != null ) {
			// subscribe to record updates
			FieldsAndValues fieldsAndValues = new FieldsAndValues(params);
			int[] fieldIndexes = r.getMkvType().getFieldIndexes(fieldsAndValues.getFieldNames());
			r.subscribe(fieldIndexes, this);
			boolean passed = false;	
			
			synchronized (this) {
				// check clears errMsg on each pass, so only the last pass's mismatches remain.
				while (! (passed = check(r.getSupply(), false, fieldIndexes, fieldsAndValues, errMsg))) {
					
					if( expiration_time - System.currentTimeMillis() < 0) {
						// check all fields again just in case 
						check(r.getSupply(), true, fieldIndexes, fieldsAndValues, errMsg);
	
						log("Timeout CheckRecord %s", r.toString());
						return false;					
					}
					
					try {
						// The bounded wait re-tests the deadline even when no update arrives.
						wait(100); // wake up in 100 ms
					} catch (InterruptedException e) {}						
				}
			
				return passed;
			}
		}
		
		log("failed check record (record does not exist)!");
		return false;
	}
	
	/**
	 * Turns a failed check into an exception whose text carries the mismatch segments.
	 */
	public synchronized void testRecord(String rec_name, long timeout, Object[] params) throws MkvException, TPRMTesterException {
		StringBuilder errMsg = new StringBuilder();
		if (! checkRecord(rec_name, timeout, params, errMsg)) {			
			throw new TPRMTesterException("Error {Check field failed} Record {"+rec_name+"}"+ errMsg.toString());
		}
	}

	public void publishShouldExistOnPlatform(String publish_name) throws MkvException, TPRMTesterException {	
		
		if (! doesPublishExistOnPlatform(publish_name)) {
			throw new TPRMTesterException("Publish {"+publish_name+"} does not exist on platform!");
		}
	}

	public void publishShouldNotExistOnPlatform(String publish_name) throws MkvException, TPRMTesterException {
		
		if (doesPublishExistOnPlatform(publish_name)) {
			throw new TPRMTesterException("Publish {"+publish_name+"} should not exist on platform!");
		}
	}

	/**
	 * Existence means getMkvObject returns an object for the name, whether a record, chain or
	 * other type.
	 */
	public boolean doesPublishExistOnPlatform(String publish_name) {
		MkvObject obj = Mkv.getInstance().getPublishManager().getMkvObject(publish_name);
		if (obj != null) {
			return true;
		}
		return false;
	}
	
	// part of MkvPublishListener : wake up waiting thread
	@Override
	public synchronized void onPublish(MkvObject mkvObject, boolean start, boolean download){
		// Only a publish whose name equals the awaited record wakes the waiters; other names are
		// ignored.
		if (s_waitForRecord != null && s_waitForRecord.equals(mkvObject.getName())) {
			notifyAll();
		}
	}
	@Override
	public synchronized void onPublishIdle(String component,boolean start){}
	@Override
	public synchronized void onSubscribe(MkvObject mkvObject){}

	// part of MkvRecordListener : wake up waiting thread
	@Override
	public  synchronized void onFullUpdate(MkvRecord record, MkvSupply supply, boolean download) {
		// Any full update wakes all waiters, and each one re-tests its own condition. Partial
		// updates wake no one.
		notifyAll();
	}
	@Override
	public  synchronized void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean download) {	}
		
	private MkvLogger logger = MkvLogger.getLogger(); 	
	protected void log(String msg) {
		logger.add("RecordChecker> " + msg);
	}
	/**
	 * Formats with String.format, and the result goes out with the "RecordChecker> " prefix.
	 */
	protected void log(String fmt, Object... args) {
		log(String.format(fmt, args));
	}

	/**
	 * Name awaited by _getRecord, or null when nothing is awaited; it is read and written only
	 * under this monitor.
	 */
	private String s_waitForRecord = null;
}
