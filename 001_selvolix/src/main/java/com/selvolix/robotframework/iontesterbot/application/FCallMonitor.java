/*
 * Resolves a named remote function, either by lookup or through a later setIonTesterFunction call,
 * and runs each call through a fresh FCallExecutor. Because makeFCall is synchronized and keeps
 * this lock while the executor waits, calls on one monitor run one at a time.
 */
package com.selvolix.robotframework.iontesterbot.application;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvFunction;

public class FCallMonitor {

    private MkvFunction _iontesterFunction = null;
    private String _fully_qualified_iontester_function_name;

    public FCallMonitor(String fully_qualified_iontester_function_name) {
	_fully_qualified_iontester_function_name = fully_qualified_iontester_function_name;
    }

    public synchronized boolean isIonTesterFunctionFound() {
	if (_iontesterFunction != null)
	    return true;
	return false;
    }
    
    public synchronized void setIonTesterFunction(MkvFunction iontesterFunction) {
    System.out.println("setIonTesterFunction");
	_iontesterFunction = iontesterFunction;
	if (_iontesterFunction != null) {
	    notifyAll();
	}
    }

    // Entry point per FCALL da parte di IONTester
    public synchronized IontesterResult makeFCall(final String iontester_args)
	    throws Exception {

	if (_iontesterFunction == null) {
	    // The lookup is tried only while no function is known, and a null result leaves the caller
	    // waiting below.
	    _iontesterFunction = Mkv
		    .getInstance()
		    .getPublishManager()
		    .getMkvFunction(_fully_qualified_iontester_function_name);
	    if (_iontesterFunction != null)
		notifyAll();
	}

	while (_iontesterFunction == null) {
	    try {
			// Releases this lock so setIonTesterFunction can supply the function and notify,
			// though a null value never wakes waiters.
			this.wait();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			throw ie;
		}
	}

	FCallExecutor fcexec = new FCallExecutor();
	return fcexec.execute(_iontesterFunction, iontester_args);

    }
}
