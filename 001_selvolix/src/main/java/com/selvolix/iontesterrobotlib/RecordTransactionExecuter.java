package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.util.UtilDate;
import com.selvolix.tprm.util.UtilDouble;

/**
 * An object to "submit" a transaction to the mkv data bus and wait for its
 * consequences.
 * 
 */
public class RecordTransactionExecuter extends RecordChecker
		implements
			MkvTransactionCallListener {
	/**
	 * A null _transRes means no result has arrived yet, and the exec methods use it to detect a
	 * timeout. Both result fields are read and written under this object's monitor.
	 */
	protected String _transRes = null;
	protected int _transCode = 0;

	/**
	 * submit to the mkv data bus a transaction and wait for the resulting
	 * publication
	 * 
	 * @param rec
	 *            the name of the published record which is the transaction
	 *            request
	 * @param timeout
	 *            the max waiting time in millis to wait for the transaction
	 *            result
	 * @param namesAndValues
	 *            array representing the supply of the trade transaction to
	 *            publish constructed like [name1, value1, name2, value2, ...]
	 * @return the message describing the result of the trade transaction
	 * @throws MkvException
	 * @throws TPRMTesterException
	 */
	public String execTransaction(String rec, long timeout,
			Object[] namesAndValues) throws MkvException, TPRMTesterException {
		// This stays -1 when no record is found, and is logged with that value.
		int transId = -1;
		MkvRecord _rec = _getRecord(rec, timeout);
		if (_rec != null) {
			// must synchronize on the object in order to do the wait after the
			// transaction request
			synchronized (this) {
				_transRes = null;
				// -999 lies outside the byte range a result code can take (-128..127). It
				// therefore marks "no result yet" in log lines and can never pass
				// validateTransCode.
				_transCode = -999;
				Log("Evt {execTransaction entered} Rec {%s}", _rec.getName());
				MkvSupplyBuilder builder = fillFields(_rec, namesAndValues);
				// The request is sent while this monitor is held. onResult is synchronized, so
				// when it runs on another thread it cannot store a result until wait() releases
				// the lock.
				transId = _rec.transactionWithId(builder.getSupply(), this);
				Log("Id {%d} Evt {execTransaction transacted} Rec {%s}",
						transId, _rec.getName());
				try {
					// as soon as results are published by onResult(), _transRes
					// will have a value hence there's no need for the wait
					if (_transRes == null)
						wait(timeout);
				} catch (InterruptedException e) {
				}
				Log("Id {%d} Evt {execTransaction done waiting} Rec {%s}",
						transId, _rec.getName());
				// The wait ends on a result, on the timeout or on an interrupt. In the last two
				// cases _transRes is still null and the call is reported as a timeout.
				if (_transRes == null)
					throw new TPRMTesterException("Transaction timeout");
				if (validateTransCode(_transCode) == false)
					throw new TPRMTesterException(String.format(
							"Transaction error: %d:%s", _transCode, _transRes));
			}
		}
		// at this point the transaction is done so no more events could be
		// issued (because we're waiting for them in onResult())
		Log("Id {%d} Evt {execTransaction leaving} Rec {%s}", transId,
				_rec.getName());
		return _transRes;
	}

	/**
	 * This works like execTransaction, but the result code is not validated and the code is
	 * returned with the message. For example, code 3 and message "rejected" give "3:rejected".
	 */
	public String execTransactionReturnValue(String rec, long timeout,
			Object[] namesAndValues) throws MkvException, TPRMTesterException {
		MkvRecord _rec = _getRecord(rec, timeout);
		if (_rec != null) {
			synchronized (this) {
				_transRes = null;
				_transCode = 0;
				MkvSupplyBuilder builder = fillFields(_rec, namesAndValues);
				_rec.transaction(builder.getSupply(), this);
				try {
					wait(timeout);
				} catch (InterruptedException e) {
				}
				if (_transRes == null)
					throw new TPRMTesterException("Transaction timeout");
			}
		}
		return String.format("%d:%s", _transCode, _transRes);
	}

	/**
	 * submit to the mkv data bus a transaction and immediately return without
	 * waiting for the resulting publication
	 * 
	 * @param rec
	 *            the name of the published record which is the transaction
	 *            request
	 * @param timeout
	 *            the max waiting time in millis to get the record
	 * @param namesAndValues
	 *            array representing the supply of the trade transaction to
	 *            publish constructed like [name1, value1, name2, value2, ...]
	 * @throws MkvException
	 * @throws TPRMTesterException
	 */
	public void execTransactionNoWait(String rec, long timeout,
			Object[] namesAndValues) throws MkvException, TPRMTesterException {
		// The result fields are reset so that a later onResult call fills them for this request.
		// The caller never reads or waits for that result.
		int transId = -1;
		MkvRecord _rec = _getRecord(rec, timeout);
		if (_rec != null) {
			synchronized (this) {
				_transRes = null;
				_transCode = -999;
				Log("Evt {execTransaction entered} Rec {%s}", _rec.getName());
				MkvSupplyBuilder builder = fillFields(_rec, namesAndValues);
				transId = _rec.transactionWithId(builder.getSupply(), this);
				Log("Id {%d} Evt {execTransaction transacted} Rec {%s}",
						transId, _rec.getName());
			}
		}
		Log("Id {%d} Evt {execTransaction leaving} Rec {%s}", transId,
				_rec.getName());
	}

	/**
	 * method to check the trade transaction result code.
	 * 
	 * @param transCode
	 *            result code to be checked about validity
	 * @return true for valid result code, false for error
	 */
	protected boolean validateTransCode(int transCode) {
		// Only code 0 counts as success. Subclasses can override this for records that report
		// success differently.
		if (transCode == 0)
			return true;
		else
			return false;
	}

	/**
	 * Builds the supply from [name, value, ...] pairs. The array must have even length, or reading
	 * the value at i + 1 throws ArrayIndexOutOfBoundsException. A name not in the record's type
	 * throws TPRMTesterException.
	 */
	protected MkvSupplyBuilder fillFields(MkvRecord _rec,
			Object[] namesAndValues) throws MkvException, TPRMTesterException {
		MkvSupplyBuilder res = new MkvSupplyBuilder(_rec);
		int ix = -1;
		MkvFieldType ft = null;
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// get the field index and type
			ix = _rec.getMkvType().getFieldIndex(namesAndValues[i].toString());
			if (ix <= -1)
				throw new TPRMTesterException(String.format(
						"field %s not found in record %s", namesAndValues[i],
						_rec.toString()));
			ft = _rec.getMkvType().getFieldType(ix);
			// select how to insert into the supply given the field type
			switch (ft.intValue()) {
				// Strings are parsed into a Double for type code 1. Any other object is passed
				// unchanged.
				case MkvFieldType.REAL_code :
					if (namesAndValues[i + 1] instanceof String)
						res.setField(ix, Double.valueOf(UtilDouble
								.valueOf(namesAndValues[i + 1])));
					else
						res.setField(ix, namesAndValues[i + 1]);
					break;
				// Type codes 2 and 4 share this branch: a string value must parse as an int, or
				// NumberFormatException is thrown.
				case MkvFieldType.INT_code :
				case MkvFieldType.TIME_code :
					if (namesAndValues[i + 1] instanceof String)
						res.setField(ix, Integer.valueOf(Integer
								.parseInt(namesAndValues[i + 1].toString())));
					else
						res.setField(ix, namesAndValues[i + 1]);
					break;
				case MkvFieldType.DATE_code :
					// convert the value into a date
					res.setField(ix, Integer.valueOf(UtilDate.Instance()
							.getDate(namesAndValues[i + 1])));
					break;
				default :
					// otherwise just pass the value as it is
					res.setField(ix, namesAndValues[i + 1]);
					break;
			}
		}
		return res;
	}

	/**
	 * callback from mkv data bus to get notified about the result of a
	 * transaction.
	 * 
	 * @param event
	 *            the event generated by the mkv data bus
	 * @param code
	 *            the result code of the transaction. Its valid values depend on
	 *            the target record. see the documentation for the relative
	 *            method
	 * @param msg
	 *            the result message of the transaction. Its valid values depend
	 *            on the target record. see the documentation for the relative
	 *            method
	 */
	@Override
	public synchronized void onResult(MkvTransactionCallEvent event,
			byte code, String msg) {
		// The byte code is widened to int, so a stored code is always in -128..127.
		_transCode = code;
		_transRes = msg;
		Log("Id {%d} Evt {onResult Enter}", event.getId());
		// notify execTransaction() waiting in wait()
		notifyAll();
		Log("Id {%d} Evt {onResult Leave}", event.getId());
	}

	/**
	 * Every log line is prefixed with the current code and result, so lines show the state before
	 * and after onResult.
	 */
	private void Log(String fmt, Object... args) {
		MkvLogger.getLogger().add(String.format("TransactionExecuter> Code {%d} Res {%s} ",
				_transCode, _transRes) + String.format(fmt, args));
	}
}
