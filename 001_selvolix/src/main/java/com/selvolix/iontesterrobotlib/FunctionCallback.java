/*
 * Publishes a named function whose calls are answered by a Python callable, and keeps a static
 * registry of these handlers keyed by published name. create checks the registry, builds the
 * handler (which adds itself to the registry), logs it, then publishes it; destroy unpublishes it
 * and removes it. When a call arrives, the base listener hands it to manageResponse, which uses an
 * optional delay callable to answer at once, answer later on a new thread, or never answer. The
 * Python result array becomes either an error or a typed result supply on the call event.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.python.PythonHelper;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.util.DelayedRunnable;
import com.selvolix.tprm.util.TypedValuePair;
import com.selvolix.tprm.util.UtilInteger;
import com.selvolix.tprm.util.UtilString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.python.core.PyObject;

public class FunctionCallback extends FunctionListener {

	/**
	 * Unprefixed name, used only in error messages; the registry and the log prefix use the
	 * published name from buildPublishName.
	 */
	private String _functionName;

	private PyObject functionCallback;

	/**
	 * Optional Python callable that returns the answer delay in milliseconds; while it stays null,
	 * every call is answered immediately.
	 */
	private PyObject delayCallback;

	public PyObject getCallbackFunction() {
		return functionCallback;
	}

	public FunctionCallback(PyObject functionCallback, String source,
			String functionName, boolean isVarArg, String[] funcParams)
			throws MkvException {
		super(buildPublishName(source, functionName), isVarArg, funcParams);
		this._functionName = functionName;
		this.functionCallback = functionCallback;

		// The handler registers itself before start publishes it, so a later create with the same
		// source and name is rejected by errorIfFunctionAlreadyRegistered.
		_callbacks.put(getPublishedFunctionName(), this);
	}

	/**
	 * Static, so one map is shared by every handler instance; keys are published names.
	 */
	private static Map<String, FunctionCallback> _callbacks = new HashMap<String, FunctionCallback>();

	public static String buildPublishName(String source, String functionName) {

		// Joins with an underscore, e.g. source "SRC" and function "Ping" give "SRC_Ping".
		return source + "_" + functionName;
	}

	public static void create(PyObject functionCallback, String source,
			String functionName, boolean isVarArg, String[] params)
			throws RFException, MkvException {
		errorIfFunctionAlreadyRegistered(source, functionName);

		FunctionCallback fc = new FunctionCallback(functionCallback, source,
				functionName, isVarArg, params);
		logFunctionCallbackStatus("registered", fc);

		// Publishing comes last, so calls can only reach the handler after it is registered and
		// logged.
		fc.start();
	}

	private static void logFunctionCallbackStatus(String status,
			FunctionCallback fc) {
		final String formatString = "Function {%s} {%s} with Callback {%s}";
		MkvLogger.getLogger().add(
				String.format(formatString, status,
						fc.getPublishedFunctionName(), fc.functionCallback));
	}

	private static FunctionCallback getRegisteredFunctionCallback(
			String source, String functionName) {

		functionName = buildPublishName(source, functionName);

		return _callbacks.get(functionName);
	}

	private static void errorIfFunctionAlreadyRegistered(String source,
			String functionName) throws RFException {
		FunctionCallback fc = getRegisteredFunctionCallback(source,
				functionName);

		if (fc != null)
		
			throw new RFException(String.format(
					"Function {%s} already registered with Callback {%s}",
					functionName, fc.functionCallback));

	}

	public static void destroy(String source, String functionName)
			throws RFException, MkvObjectNotLocalException,
			MkvObjectNotAvailableException {
		// Uses the same source_name key as create; if unpublish throws, the handler stays in the
		// registry.
		functionName = buildPublishName(source, functionName);

		FunctionCallback fc = _callbacks.get(functionName);

		errorIfFunctionNotRegistered(fc, functionName);

		fc.unpublish();
		logFunctionCallbackStatus("destroyed", fc);
		_callbacks.remove(functionName);
	}

	private static void errorIfFunctionNotRegistered(FunctionCallback fc,
			String functionName) throws RFException {
		if (fc == null)
			throw new RFException(String.format(
					"Function callback not registered for %s", functionName));
	}

	private Object[] invokeCallbackFunction(MkvFunctionCallEvent event,
			Object[] callArgs) throws TPRMTesterException, MkvException {

		// The call arguments go straight to the Python callable; any result other than a Java
		// Object[], including null, is rejected below.
		Object resObj = PythonHelper.callPythonFunction(functionCallback,
				callArgs);
		if (resObj instanceof Object[]) {
			return (Object[]) resObj;
		}

		throw new TPRMTesterException(String.format(
				"Function %s callback function %s must return array",
				_functionName, functionCallback));
	}

	private byte getCallbackResultCode(Object[] resArray)
			throws TPRMTesterException {
		if (resArray.length == 0)
			throw new TPRMTesterException(String.format(
					"Function {%s} empty array returned by Callback {%s}",
					_functionName, functionCallback));

		try {
			// Element 0 is the result code, with 0 meaning success; it is narrowed to a byte, so
			// only -128..127 keep their value. Any conversion failure is rethrown with the whole
			// array in the message.
			return (byte) UtilInteger.valueOf(resArray[0]);
		} catch (Exception e) {
			throw new TPRMTesterException(
					String
							.format("FunctionCallback.getResultCode: Function {%s} first element of result array %s must be integer result code Callback {%s}",
									_functionName,
									Arrays.toString(resArray),
									functionCallback));
		}
	}

	private String getCallbackErrorMessage(Object[] resArray) {
		// Element 1 is used as error text only for a non-zero code; a one-element array gives an
		// empty message.
		if (resArray.length >= 2)

			return resArray[1].toString();

		return "";
	}

	private Object[] getCallbackResultValues(Object[] resArray)
			throws TPRMTesterException {
		// Skips element 0 and converts the rest as type/value pairs, e.g. [0, 'S', 'Ok', 'I', 7]
		// passes ['S', 'Ok', 'I', 7].
		Object[] resVals = TypedValuePair.getTypedValues(Arrays.copyOfRange(
				resArray, 1, resArray.length));

		if (resVals.length == 0)
			throw new TPRMTesterException(
					String.format(
							"Function %s callback keyword %s must return at least one type-string "
									+ "and value following its return code, e.g. [returnCode, 'S', 'Ok', 'I', 7, 'R', -1.25, 'D', 20150704]",
							_functionName, functionCallback));

		return resVals;
	}

	@Override
	protected void manageResponse(MkvFunctionCallEvent event, Object[] callArgs)
			throws MkvException, TPRMTesterException {
		// The delay value picks the answer mode: -1 never answers, 0 answers on this thread, a
		// positive value answers later on a new thread. A value below -1 is only logged by
		// invokeDelayCallback and matches no branch here, so no response is set.
		int delayMSecs = invokeDelayCallback(callArgs);

		if (delayMSecs == -1) {
			Log("Evt {%s} Id {%d}", "Never Return", event.getId());
		} else if (delayMSecs > 0) {
			invokeDelayedFunctionCallback(delayMSecs, callArgs, event);
		} else if (delayMSecs == 0) {
			invokeFunctionCallbackAndSetResponse(callArgs, event);
		}
	}

	private int invokeDelayCallback(Object[] args) throws TPRMTesterException {

		if (delayCallback == null) {
			Log("Delayed callback is null for " + _functionName);
			return 0;
		}

		// The Python result is cast to Integer; any other type throws ClassCastException, which
		// onCall catches and logs.
		final int delayMSecs = (Integer) PythonHelper.callPythonFunction(
				delayCallback, args);

		if (delayMSecs < -1)
			Log("Delay must be -1: Never Return, " + "0: NoDelay, "
					+ ">0: Milliseconds to delay");
		return delayMSecs;
	}

	/**
	 * Keeps the arguments and the event so the answer can be set after the delay, on another
	 * thread.
	 */
	class DelayedFunctionCallback extends DelayedRunnable {
		private final Object[] args;
		private final MkvFunctionCallEvent event;
		private final String logContext;

		public DelayedFunctionCallback(int delayMSecs, Object[] args,
				MkvFunctionCallEvent event) {
			super(delayMSecs);
			this.args = args;
			this.event = event;

			// Built once so toString costs nothing later; delayMSecs comes from the
			// DelayedRunnable base.
			this.logContext = createLogContextString();
		}

		private String createLogContextString() {
			StringBuilder sb = new StringBuilder();
			sb.append(String
					.format("%d msec delayed function callback, Id {%d} Args {",
							delayMSecs, event.getId()));

			UtilString.appendArrayAsCommaSeparatedStrings(args, sb);
			sb.append('}');

			return sb.toString();
		}

		@Override
		protected void onDelayCompleted() {
			// Runs on the thread started by invokeDelayedFunctionCallback, where no caller would
			// catch an exception, so the no-throw variant is used and only logs.
			invokeFunctionCallbackAndSetResponseNoThrow(args, event);
		}

		@Override
		public String toString() {
			return logContext;
		}
	};

	private void invokeDelayedFunctionCallback(int delayMSecs, Object[] args,
			MkvFunctionCallEvent event) {
		DelayedFunctionCallback delayedCallback = new DelayedFunctionCallback(
				delayMSecs, args, event);
		// One new thread per delayed call; the event is answered from that thread.
		new Thread(delayedCallback).start();
	}

	private void invokeFunctionCallbackAndSetResponse(Object[] args,
			MkvFunctionCallEvent event) throws MkvException {
		try {
			// Any failure, from Python or from converting the result, becomes an error on the
			// event so the caller still gets a response.
			invokeFunctionCallbackAndSetResponseImpl(args, event);
		} catch (Exception e) {
			raiseFunctionCallbackException(e, event);
		}
	}

	private void invokeFunctionCallbackAndSetResponseNoThrow(Object[] args,
			MkvFunctionCallEvent event) {
		try {
			invokeFunctionCallbackAndSetResponseImpl(args, event);
		} catch (Exception e) {
			logFunctionCallbackException(e, event);
		}
	}

	private void invokeFunctionCallbackAndSetResponseImpl(Object[] args,
			MkvFunctionCallEvent event) throws TPRMTesterException,
			MkvException {
		Object[] resArray = invokeCallbackFunction(event, args);
		byte resCode = getCallbackResultCode(resArray);
		// A non-zero code is sent as an error with the callback's message; only code 0 builds a
		// typed result supply from the remaining elements.
		if (resCode != 0) {
			event.setError(resCode, getCallbackErrorMessage(resArray));
		} else {
			MkvSupply resSupply = MkvSupplyFactory
					.create(getCallbackResultValues(resArray));
			event.setResult(resSupply);
		}
	}

	private void raiseFunctionCallbackException(Exception e,
			MkvFunctionCallEvent event) throws MkvException {
		String cause = String.format(
				"FunctionCallback.manageResponse exception: %s [%s]",
				e.toString(), e.getClass().getName());
		Log("%s", cause);
		try {
			// Code -99 marks a failure inside the handler rather than a code chosen by the
			// callback; the message is "-1:" followed by the exception text.
			event.setError((byte) -99, "-1:" + cause);
		} catch (Exception e2) {
			// If the event cannot take the error either, the failure is rethrown with the call id
			// and the original cause.
			throw new MkvException(
					String.format(
							"FunctionCallback.manageResponse callId {%d} exception {%s [%s]} cause {%s}",
							event.getId(), e2.toString(), e2.getClass()
									.getName(), cause));
		}
	}

	private void logFunctionCallbackException(Exception e,
			MkvFunctionCallEvent event) {
		try {
			// Reuses the error-setting path and logs, with a stack trace, only when setting the
			// error also fails.
			raiseFunctionCallbackException(e, event);
		} catch (MkvException e1) {
			e1.printStackTrace();
			Log("%s", e1.toString());
		}
	}

	private void Log(String fmt, Object... args) {
		MkvLogger.getLogger().add(
				String.format("FunctionCallback> PubNm {%s} ",
						getPublishedFunctionName())
						+ String.format(fmt, args));
	}

	public static void setDelayCallback(PyObject delayCallback, String source,
			String functionName) throws RFException {
		FunctionCallback fc = getRegisteredFunctionCallback(source,
				functionName);

		// A delay callable can only be attached after create has registered the function under the
		// same source_name key.
		if (fc == null)
			throw new RFException(
					String.format(
							"No function call back registered for %s; call setFunctionCallback first.",
							functionName));

		fc.setDelayCallback(delayCallback);
	}

	private void setDelayCallback(PyObject delayCallback) {
		this.delayCallback = delayCallback;
	}
}
