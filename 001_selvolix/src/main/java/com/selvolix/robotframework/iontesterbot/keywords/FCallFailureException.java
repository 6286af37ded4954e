package com.selvolix.robotframework.iontesterbot.keywords;

/**
 * Wrap an exception occurred during the execution
 * of a MKV function call. 
 */
class FCallFailureException extends Exception {

	private static final long serialVersionUID = -2996396499787804774L;

	/**
     * constructor of exception
     */
    public FCallFailureException() {
        // Used without a message only where no result text is available; ITCmdExec always passes
        // the result message.
        super();
    }

    /**
     * construct exception from message: this can be the msg string provided by IONTester or a java msg
     * @param msg
     */
	public FCallFailureException(String msg) {
		super(msg);
	}

}
