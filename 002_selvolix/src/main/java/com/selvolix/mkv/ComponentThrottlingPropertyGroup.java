/*
 * Handles throttling.component.<name> properties, which give a per-record throttle interval in
 * milliseconds for connections to one named component.
 */
package com.selvolix.mkv;

public class ComponentThrottlingPropertyGroup extends ThrottlingPropertyGroup 
{
	static final String prefix = "throttling.component.";

	ComponentThrottlingPropertyGroup( Mkv mkv ) 
	{
		super( mkv, prefix, "Per-record component throttling interval [msec]" );
	}

	
	//
	// Handle dynamic change in property value
	//
	@Override
	void onValueAccepted( String target, int value )
	{		
		MkvPlatform 	 platform;
        MkvConnection [] conns;
 		
        platform = mkv.getPlatform();
		
        // Before a platform exists there are no connections to update, so the new value is not
        // applied.
        if (platform == null) 
		{
			return;
		}
		
	    conns = platform.getConnectionManager().getConnections();

		for (int i = 0; i < conns.length; ++i) 
		{
			// Names are compared ignoring case, and only the first matching connection is updated.
			if ( conns[i].getRemoteComponent().toUpperCase().equals( target.toUpperCase() )) 
			{
				if ( null != log  &&  mkv.checkLogLevel(100) ) 
				{
					log.add( 100, "PSH::Setting throttle tick value {" + value + 
											"} for connection to component {" 		  + conns[i].getRemoteComponent() +"}" );
				}

				conns[i].setThrottleTick( value );
				break;    			            		            			        	        	        	  
			}
		}			
	}

	
	/**
	 * Reads the property for the remote component's exact name. A missing value, or one that fails
	 * to parse, yields 0; a value of " 250 " becomes 250 after trimming.
	 */
	static int getConfiguredThrottleTick( Mkv mkv, MkvConnection conn ) 
	{		
		int throttleTick = 0;
		
		//
		// Get the string value associated with this throttling property
		// Ignore exceptions evaluating the string
		//
		try {
		    	String p = mkv.getProperties().getProperty( prefix + conn.getRemoteComponent() );
		    		    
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
