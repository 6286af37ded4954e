package com.selvolix.mkv;

/**
 * Filter on a pair of hosts.
 */
interface HostPairPredicate {

	/**
	 *  <p>Returns true if the pair of hosts meets the criteria defined by the implementor.
	 * </p>
	 */
	boolean matches(String host1,String host2);
}
