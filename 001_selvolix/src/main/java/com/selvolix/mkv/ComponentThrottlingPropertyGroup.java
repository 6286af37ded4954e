/*
 * Applies per-component throttle settings, keyed by "throttling.component." plus a component name,
 * to live platform connections. An accepted value goes to the first connection whose remote
 * component name matches case-insensitively. The static helper reads a connection's configured
 * tick.
 */
package com.selvolix.mkv;

public class ComponentThrottlingPropertyGroup extends ThrottlingPropertyGroup
{
	final static String prefix = "throttling.component.";
	ComponentThrottlingPropertyGroup (Mkv mkv)
	{
		super (mkv, prefix, "Per-record component throttling interval [msec]");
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
			if (!conns [i].getRemoteComponent ().toUpperCase ().equals (target.toUpperCase ()))
				continue;
			
			if (log != null && mkv.checkLogLevel (100))
				log.add (100, "PSH::Setting throttle tick value {" + value + 
						"} for connection to component {" + conns [i].getRemoteComponent () + "}");
			
			conns [i].setThrottleTick (value);
			// Only the first matching connection is updated.
			break;
		}
	}

	static int getConfiguredThrottleTick (Mkv mkv, MkvConnection conn)
	{
		int throttleTick = 0;
		// A missing property (null before trim) or non-numeric text is caught and leaves 0, which
		// callers treat as no setting.
		try { throttleTick = 
					Integer.parseInt (
							mkv.getProperties ().getProperty (prefix + conn.getRemoteComponent ()).trim ()); }
		catch (Throwable e) { }
		return throttleTick;
	}

}
