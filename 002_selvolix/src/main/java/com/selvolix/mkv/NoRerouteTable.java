/*
 * Predicate over an originator and a destination component, both looked up through the platform's
 * component registry and connection manager. Any lookup that finds nothing yields false.
 */
package com.selvolix.mkv;

import java.util.Collection;

public class NoRerouteTable implements HostPairPredicate {

	private final Mkv mkv;
	private final Collection origs;

	public NoRerouteTable(final Mkv mkv, final Collection origs) {
		this.mkv = mkv;
		this.origs = origs;
	}

	public boolean matches(final String originator, final String where) {
		boolean retval = false;
		final MkvComponent component = mkv.getPlatform().getComponent(where);

		if (component != null) {
			final String whereComponentType = component.getType();
			final MkvConnection conn = mkv.getPlatform().getConnectionManager().find(where);

			if (conn != null) {
				final boolean isCluster = conn.isCluster();
				final boolean contains = origs.contains(originator);

				final boolean toRouter = whereComponentType.equals("Router")
						|| whereComponentType.equals("ROUTER_M");
				// True only for a listed originator sent to a Router or ROUTER_M component over a
				// non-cluster connection.
				retval = contains && toRouter && !isCluster;
			}
		}
		return retval;
	}
}
