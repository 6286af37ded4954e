/*
 * Wraps one named function execution, with its timeout and parameters, as a Callable so it can be
 * submitted to an executor and awaited through a Future.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.iontesterrobotlib.FunctionExecuter;

import java.util.concurrent.Callable;

public class RFCallableFunc implements Callable<RFFuncResult> {
	private String funcName;
	private long timeout;
	private String[] params;
	
	public RFCallableFunc(String fname, long to, String[] params){
		this.funcName = fname;
		this.timeout = to;
		this.params = params;
	}
	
	public RFFuncResult call() throws Exception {
		FunctionExecuter exec = new FunctionExecuter();
		try{
			exec.ExecFunction(funcName, timeout, params);
		}catch(Throwable e){
			return null;
		}
		
		return exec.getResult();
	}
	
	
}
