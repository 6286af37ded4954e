/*
 * Applies per-component-type throttle settings, keyed by "throttling.type." plus a type name, to
 * every connection whose remote component's type matches case-insensitively. A connection with a
 * nonzero per-component setting keeps it, as that setting is checked before the type value is
 * applied. The static helper resolves the connection's component type and reads its configured
 * tick.
 */
package com.selvolix.mkv;

public class ComponentTypeThrottlingPropertyGroup extends ThrottlingPropertyGroup
{
	final static String prefix = "throttling.type.";
	ComponentTypeThrottlingPropertyGroup (Mkv mkv)
	{
		super (mkv, prefix, "Per-record component-type throttling interval [msec]");
	}

	@Override
	void onValueAccepted (String target, int value)
	{
		MkvPlatform platform = mkv.getPlatform ();
		if (platform == null)
			return;

		MkvConnection [] conns = platform.getConnectionManager ().getConnections ();
		for (int i = 0; i < conns.length; ++i)
		{
			MkvComponent remote =
				mkv.getPlatform ().getComponent (conns [i].getRemoteComponent ());
			// The platform may not know the remote component, leaving no type to compare.
			if (null == remote)
				continue;

			if (!remote.getType ().toUpperCase ().equals (target.toUpperCase ()))
				continue;

			// a per-component setting takes precedence over the per-type one
			if (0 != ComponentThrottlingPropertyGroup.getConfiguredThrottleTick (mkv, conns [i]))
				continue;
			
			if (log != null && mkv.checkLogLevel (100))
				log.add (100, "PSH::Setting throttle tick value {" + value + 
						"} for connection to component {" + conns [i].getRemoteComponent () +
						"} of type {" + target + "}");
			
			// No break here: every connection of the matching type is updated.
			conns [i].setThrottleTick (value);
		}
	}

	static int getConfiguredThrottleTick (Mkv mkv, MkvConnection conn)
	{
		int throttleTick = 0;
		// A null component, null property or bad number is caught and leaves 0.
		try { throttleTick = Integer.parseInt 
				( mkv.getProperties ().getProperty (prefix + 
						mkv.getPlatform ().getComponent (conn.getRemoteComponent ()).getType ()).trim ()); }
		catch (Throwable e) { }
		return throttleTick;
	}
}
