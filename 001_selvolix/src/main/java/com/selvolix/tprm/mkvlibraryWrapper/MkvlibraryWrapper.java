/*
 * Exposes monitorChain, which takes a chain name, a timeout and value pairs and returns without
 * any action.
 */
package com.selvolix.tprm.mkvlibraryWrapper;

public class MkvlibraryWrapper {

	public void monitorChain(String chain, long timeout, String... valuePairs) throws Exception{
	}
	
	
}
