/*
 * Handles throttling.type.<type> properties, which set the per-record throttle interval for
 * connections to every component of a given type, below any component-level setting.
 */
package com.selvolix.mkv;

public class ComponentTypeThrottlingPropertyGroup extends ThrottlingPropertyGroup 
{
	static final String prefix = "throttling.type.";

	ComponentTypeThrottlingPropertyGroup( Mkv mkv ) 
	{
		super( mkv, prefix, "Per-record component-type throttling interval [msec]" );
	}

	
	//
	// Handle dynamic change in property value
	//
	@Override
	void onValueAccepted( String target, int value )
	{		
		MkvPlatform       platform;
        MkvConnection []  conns;
		
     	platform = mkv.getPlatform();
		
     	if ( platform == null ) 
		{
			return;
		}
		
	    conns = platform.getConnectionManager().getConnections();
		      
		for ( int i = 0; i < conns.length; ++i ) 
		{   
			// When this lookup is null, the connection is left untouched.
			MkvComponent remote = mkv.getPlatform().getComponent(conns[i].getRemoteComponent());
			
			// Reset throttling for this connection if there is no component-based limit
			if ( null != remote &&
			     remote.getType().toUpperCase().equals( target.toUpperCase() ) ) 
			{
				// A connection takes the type value only while its component-level tick reads 0.
				// So a component setting of 0, or none at all, lets the type value apply, and a
				// nonzero component setting wins.
				if (0 == ComponentThrottlingPropertyGroup.getConfiguredThrottleTick( mkv, conns[i] ))
				{
					if ( null != log  &&  mkv.checkLogLevel(100) ) 
					{
						log.add( 100, "PSH::Setting throttle tick value {" + value + 
						 			        	"} for connection to component {" 	  + conns[i].getRemoteComponent() + 
						 			        	"} of type {"						  + target + "}" );
					}
						
					conns[i].setThrottleTick( value );
				}
			}
		}			
	}

	
	/**
	 * Reads the property for the remote component's type. An unknown component, a missing value or
	 * a bad number all end in a caught Throwable or a null value, and the result is 0.
	 */
	static int getConfiguredThrottleTick( Mkv mkv, MkvConnection conn ) 
	{		
		int throttleTick = 0;
		
		//
		// Get the string value associated with this throttling property
		// Ignore exceptions evaluating the string
		//
		try {
		    	String p = mkv.getProperties().getProperty( prefix + mkv.getPlatform().getComponent( conn.getRemoteComponent()).getType() );
		    		    
				if ( null != p ) 
				{				   
					throttleTick = Integer.parseInt( p.trim() );
				}
		}
		catch( Throwable t ) 
		{
	
		}
	
		return throttleTick;
	}
	
}
