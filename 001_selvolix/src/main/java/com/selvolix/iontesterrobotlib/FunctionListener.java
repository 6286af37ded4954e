/*
 * Base for a published function handler. The constructor turns type/name pairs into the function's
 * signature and creates the function with a string return type and this object as listener; start
 * publishes it. Each incoming call is converted to an argument array, reported to an optional
 * notification callable shared by all listeners, and then passed to the subclass's manageResponse.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.python.PythonHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.python.core.PyObject;

public abstract class FunctionListener implements MkvFunctionListener {

	/**
	 * Static, so setting it applies to every listener at once; null turns notification off.
	 */
	private static PyObject callNotificationCallback;
	private MkvFunction _mkvFunc;
	protected final String _publishedFunctionName;

	private MkvFieldType[] types;
	private String[] args;

	public FunctionListener(String funcName, boolean isVarArg,
			String[] funcParams) throws MkvException {
		super();

		this._publishedFunctionName = funcName;

		parseParams(funcParams);

		this._mkvFunc = new MkvFunction(_publishedFunctionName,
				MkvFieldType.STR, isVarArg, args, types, this);
	}

	private void parseParams(String[] funcParams) {

		if (funcParams != null && funcParams.length > 0) {
			// Pairs of type code and name, e.g. ["I","count","S","name"] give types [INT, STR] and
			// args ["count","name"]. An odd trailing element is ignored, and an unknown code
			// leaves that type null.
			types = new MkvFieldType[funcParams.length / 2];
			args = new String[funcParams.length / 2];
			for (int i = 0; i < args.length; i++) {
				if (funcParams[i * 2].equals("S"))
					types[i] = MkvFieldType.STR;
				else if (funcParams[i * 2].equals("R"))
					types[i] = MkvFieldType.REAL;
				else if (funcParams[i * 2].equals("I"))
					types[i] = MkvFieldType.INT;
				else if (funcParams[i * 2].equals("D"))
					types[i] = MkvFieldType.DATE;
				else if (funcParams[i * 2].equals("T"))
					types[i] = MkvFieldType.TIME;

				args[i] = funcParams[i * 2 + 1];
			}
		} else {
			types = new MkvFieldType[0];
			args = new String[0];
		}
	}

	public String getPublishedFunctionName() {

		return _publishedFunctionName;
	}

	public void start() throws MkvObjectNotLocalException, MkvException {

		_mkvFunc.publish();
	}

	@Override
	public void onCall(MkvFunctionCallEvent event) {

		// Exceptions from conversion, notification or manageResponse are logged here and not
		// rethrown.
		try {
			Log("Evt {%s} Id {%d}", "entering onCall", event.getId());

			Object[] callArgs = getSupplyArgsArray(event.getArgs());

			invokeNotificationCallback(callArgs);

			manageResponse(event, callArgs);
		} catch (Exception e) {
			Log("onCall>{%s}", e.toString());
			e.printStackTrace();
		}
		synchronized (this) {
			// Wakes any thread waiting on this listener after every call, whether or not it
			// succeeded.
			notifyAll();
		}
		Log("Evt {%s} Id {%d}", "leaving onCall", event.getId());
	}

	protected abstract void manageResponse(MkvFunctionCallEvent event,
			Object[] callArgs) throws MkvException, TPRMTesterException;

	public void unpublish() throws MkvObjectNotLocalException,
			MkvObjectNotAvailableException {
		_mkvFunc.unpublish();
		_mkvFunc = null;
	}

	public static Object[] getSupplyArgsArray(MkvSupply supply)
			throws MkvException {
		ArrayList<Object> args = new ArrayList<Object>();

		// Walks the supply's indices until nextIndex returns -1, keeping null values so positions
		// match the function's parameters.
		for (int suppIdx = supply.firstIndex(); suppIdx != -1; suppIdx = supply
				.nextIndex(suppIdx)) {
			Object suppObj = supply.getObject(suppIdx);

			args.add((suppObj == null) ? null : suppObj);
		}

		return args.toArray(new Object[0]);
	}

	private void Log(String fmt, Object... args) {
		MkvLogger.getLogger().add(
				String.format("FunctionListener> PubNm {%s} ",
						_publishedFunctionName)
						+ String.format(fmt, args));
	}

	public static void setFunctionCallNotificationCallback(PyObject callback) {
		callNotificationCallback = callback;
	}

	private void invokeNotificationCallback(Object[] args)
			throws TPRMTesterException {
		if (callNotificationCallback != null) {
			ArrayList<Object> notifyArgs = new ArrayList<Object>();
			// The published name goes first, so the callable receives (name, arg1, arg2, ...).
			notifyArgs.add(getPublishedFunctionName());
			notifyArgs.addAll(Arrays.asList(args));
			PythonHelper.callPythonFunction(callNotificationCallback,
					notifyArgs.toArray());
		}
	}
}
