/*
 * Calls a published function synchronously. It looks the function up by name, builds the argument
 * supply from type/value pairs, and makes the call with itself as listener. It then blocks on its
 * own monitor until onResult or onError records the outcome and notifies, or the timeout passes.
 * ExecFunction returns the message of the recorded _result; the per-call fields are reset at the
 * start of each call.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.robotframework.RFFuncResult;
import com.selvolix.tprm.util.TypedValuePair;

public class FunctionExecuter implements MkvFunctionCallListener {

	protected RFFuncResult _result;

	public RFFuncResult getResult() {
		return _result;
	}

	protected String _funcName = null;
	protected int _funcCallId = -1;
	/**
	 * Set by the listener callbacks and tested by the wait loop in callFunction; both sides hold
	 * this object's lock.
	 */
	protected boolean _funcAck = false;

	@Override
	public synchronized void onError(MkvFunctionCallEvent event, byte errCode,
			String errMsg) {
		_result = new RFFuncResult(event, errCode, errMsg);

		_funcAck = true;
		Log("Evt {onError} EvtId {%d}", event.getId());
		notifyAll();

	}

	@Override
	public synchronized void onResult(MkvFunctionCallEvent event, MkvSupply result) {
		_result = new RFFuncResult(event, result);
		_funcAck = true;
		Log("Evt {onResult} EvtId {%d}", event.getId());
		notifyAll();
	}

	public String ExecFunction(String funcName, long timeout, Object[] params)
			throws TPRMTesterException {
		_result = null;

		MkvFunction func = getFunctionType(funcName, timeout);

		if (func != null) {

			MkvSupply args = MkvSupplyFactory.create(getObjectArray(params,
					func));

			callFunction(func, args, timeout);
		}
		return _result.getResMsg();
	}

	private void callFunction(MkvFunction func, MkvSupply args, long timeout)
			throws TPRMTesterException {
		synchronized (this) {
			try {

				_funcAck = false;
				Log("Evt {about to call}");
				// The call is made while holding the lock, so the synchronized onResult and
				// onError can only record the answer once wait releases it. If they run on this
				// same thread, the ack is already set and the loop below is skipped.
				_funcCallId = func.callWithId(args, this);
				Log("Evt {returned from call}");

			} catch (MkvObjectNotAvailableException e) {

				throw new TPRMTesterException(e.getMessage());
			} catch (MkvInvalidSupplyException e) {

				throw new TPRMTesterException(e.getMessage());
			} catch (MkvConnectionException e) {

				throw new TPRMTesterException(e.getMessage());
			}
			long now = System.currentTimeMillis();
			long end = now + timeout;
			// Loops because wait can return on any notifyAll or a spurious wakeup; the remaining
			// time is recomputed from a fixed end, e.g. timeout 500 with 200 already spent waits
			// 300. An interrupt is ignored and the loop goes on.
			while (!_funcAck) {
				try {
					notifyAll();

					Log("Evt {after notifyAll}");

					long towait = end - System.currentTimeMillis();
					if (towait > 0) {
						Log("Evt {about to wait " + towait + "ms}");
						wait(towait);
						Log("Evt {wait completed}");
					} else {
						Log("Evt {timeout}");
						throw new TPRMTesterException("function call timeout");
					}
				} catch (InterruptedException e) {

				}
			}
		}
	}

	private MkvFunction getFunctionType(String funcName, long timeout)
			throws TPRMTesterException {
		MkvFunction res = null;

		synchronized (this) {
			_funcName = funcName;
			res = Mkv.getInstance().getPublishManager().getMkvFunction(funcName);

			// Waits only once, for up to timeout (a timeout of 0 waits until notified), then
			// retries the lookup a single time.
			if (res == null) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {

				}

				res = Mkv.getInstance().getPublishManager()
						.getMkvFunction(funcName);
			}
		}

		if (res == null) {
			_funcName = null;
			throw new TPRMTesterException(String.format(
					"Function %s not found", funcName));
		}

		return res;
	}

	private Object[] getObjectArray(Object[] params, MkvFunction func)
			throws TPRMTesterException {

		// Params alternate type code and value, e.g. ["S","abc","I",5] gives 2 arguments. That
		// count must equal the function's argument count, or may exceed it only for a var-arg
		// function.
		int np = params.length / 2;
		int f = func.getArgNum();

		if (f > np || (f < np && !func.isVarArg())) {
			throw new TPRMTesterException("wrong number of parameters");
		} else {

			return TypedValuePair.getTypedValues(params);
		}
	}

	private void Log(String fmt, Object... args) {
		MkvLogger.getLogger().add(
				String.format("FunctionExecuter> PubNm {%s} Id {%d} Ack {%s} ",
						_funcName, _funcCallId, _funcAck)
						+ String.format(fmt, args));
	}
}
