package com.selvolix.mkv;

import java.util.HashSet;

/**
 * Per-listener pattern subscription. It records which of the pattern's records this listener has
 * subscribed with all their fields.
 */
class MkvPatternSubscribe
	extends MkvRecordSubscribe
{
	/*
	 * **************************
	 * package protected methods
	 * **************************
	 */
	MkvPatternSubscribe( Object hndl ,
						 int []mask )
	{
		super( hndl ,
			   mask ) ;
	}

	@Override
	boolean isFull( MkvRecord rec )
	{
		return( fs.contains( rec ) ) ;
	}

	@Override
	void setFull( MkvRecord rec ,
				  boolean full )
	{
		// Adding a record twice, or removing one that is absent, has no effect on the set.
		if( full )
		{
			fs.add( rec ) ;
		}
		else
		{
			fs.remove( rec ) ;
		}
	}

	/*
	 * **************************
	 * private/protected variables
	 * **************************
	 */
	// the full set that contains all the records that are subscribed (for this
	// listener) with all their fields
	HashSet<MkvRecord> fs = new HashSet<MkvRecord>() ;
}
