package com.selvolix.iontesterrobotlib;

/**
 * Writes to the Robot Framework log through standard output, with the level prefix the Robot
 * Framework reads. Debug messages are written only when debug is on.
 */
public class RFLogger {
	private final String name;
	private final boolean debug;

	public RFLogger(String name, boolean debug) {
		this.name = name;
		this.debug = debug;
	}

	public void debug(String msg) {
		if (debug)
			System.out.println("*DEBUG* " + name + ": " + msg);
	}

	public void err(String msg) {
		System.out.println("*ERROR* " + name + ": " + msg);
	}

	public void err(Throwable t) {
		err(String.valueOf(t));
	}
}
