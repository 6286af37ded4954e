/*
 * Runs one remote function call and blocks the caller until its asynchronous outcome arrives. Each
 * execute clears _result, passes an IonTesterFunctionListener bound to this executor, and waits on
 * this object's monitor until setIontesterResult stores the result and wakes it.
 */
package com.selvolix.robotframework.iontesterbot.application;

import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;

public class FCallExecutor {

    private IontesterResult _result;

    public synchronized IontesterResult execute(MkvFunction _iontesterFunction,
	    String iontester_args) throws Exception {
	System.out.println(iontester_args);
	// Cleared first so that a result left by an earlier call on this executor cannot end the wait
	// at once.
	_result = null;

	MkvSupply args = MkvSupplyFactory.create(new Object[] {
		iontester_args});
	try {
	    _iontesterFunction.call(args, new IonTesterFunctionListener(
		    FCallExecutor.this));
	} catch (MkvException e) {
	    e.printStackTrace();
	    throw e;
	}

	// wait until the listener delivers the result
	while (_result == null) {
	    try {
			// wait releases this lock so the callback can enter setIontesterResult, and the loop
			// rechecks because a wakeup may come without a result.
			this.wait();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw ie;
		}
	}

	_result.dumpResult();
	return _result;
    }

    public synchronized IontesterResult execute(MkvFunction _iontesterFunction,
	    MkvSupply args) throws Exception {
	_result = null;

	try {
	    _iontesterFunction.call(args, new IonTesterFunctionListener(
		    FCallExecutor.this));
	} catch (MkvException e) {
	    e.printStackTrace();
	    throw e;
	}

	while (_result == null) {
	    try {
			this.wait();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw ie;
		}
	}

	_result.dumpResult();
	return _result;
    }

    public synchronized void setIontesterResult(IontesterResult result) {
	_result = result;
	notifyAll();
    }

}
