/*
 * License event that passes intro, type and size to MkvLicenseEvent_Impl and adds a token string,
 * which getToken exposes.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvOnBehalfOfLicenseEvent;

class MkvOnBehalfOfLicenseEvent_Impl extends MkvLicenseEvent_Impl implements MkvOnBehalfOfLicenseEvent
{
	/*-
	 ****************************
         Constructors
     ****************************
	 */
	MkvOnBehalfOfLicenseEvent_Impl( String introIn ,
					String tokenIn ,
					int type ,
					int size )
	{
		/*
	         * Init the parent. 
	         */
		super( introIn ,
			   type ,
			   size ) ;

		// The token field is final, so it is set only here and getToken returns this same value
		// for the event's lifetime.
		token = tokenIn ;
	}

	/*-
	 ***************************
         public Methods
     ***************************
	 */
	/* (non-Javadoc)
	 * @see com.selvolix.mkv.events.MkvOnBehalfOfLicenseEvent#getToken()
	 */
	public String getToken()
	{
		return token ;
	}

	/*-
	 *******************************
         private variables
     	 *******************************
	 */
	final private String token ;
}
