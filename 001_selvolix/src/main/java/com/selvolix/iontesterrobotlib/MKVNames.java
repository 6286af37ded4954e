/*
 * Checks and splits dotted names of the form TESTER.RECORD_CHAIN.SOURCE.TABLE, which must have
 * exactly four tokens.
 */
package com.selvolix.iontesterrobotlib;

public class MKVNames {

	/**
	 * TESTER.RECORD_CHAIN.SOURCE.TABLE
	 */
	public synchronized void testRecordChainName(String name)
			throws TPRMTesterException {
		// split drops trailing empty tokens, so "A.B.C." yields three tokens and is rejected.
		String[] s = name.split("\\.");
		if (s.length != 4)
			throw new TPRMTesterException(name
					+ " does not match 4 token rule!");
	}

	/**
	 * return the source part
	 */
	public synchronized String getSource(String name) throws TPRMTesterException {
		String[] s = name.split("\\.");
		if (s.length == 4)
			return s[2];
		throw new TPRMTesterException(name + " does not match 4 token rule!");
	}

	/**
	 * return the part without the table suffix
	 */
	public synchronized String getTablePattern(String name)
			throws TPRMTesterException {
		String[] s = name.split("\\.");
		// For "A.B.C.D" this returns "A.B.C", and getSource returns "C".
		if (s.length == 4)
			return s[0] + "." + s[1] + "." + s[2];
		throw new TPRMTesterException(name + " does not match 4 token rule!");
	}

}
