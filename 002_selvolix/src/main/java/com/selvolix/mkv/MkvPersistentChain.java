package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * <p>
 * Utility class to receive all data records added or removed to a chain. Their
 * subscription are handled until the end of life of the chain, even if the
 * publisher goes down.
 * </p>
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPersistentChain
{
	/*
	 * **************************
	 * Constructors
	 * **************************
	 */

	MkvPersistentChain( Mkv mkv ,
						String name ,
						MkvChainListener clner ,
						MkvRecordListener lner )
	{
		if( ( name == null ) || ( clner == null ) || ( lner == null ) )
		{
			throw new NullPointerException() ;
		}
		recset = new MkvPersistentRecordSet( mkv ,
											 lner ) ;
		user_lner = clner ;
		chain_name = name ;
		pm = mkv.getPublishManager() ;

		// The publish listener is registered before the lookup. A chain that already exists is
		// subscribed at once; a later one arrives through onPublish.
		pm.addPublishListener( p_lner ) ;
		chain = pm.getMkvChain( name ) ;
		if( chain != null )
		{
			subscribe() ;
		}
	}

	MkvPersistentChain( Mkv mkv ,
						String name ,
						MkvChainListener clner ,
						MkvRecordListener lner ,
						String [] fields )
	{
		if( ( name == null ) || ( clner == null ) || ( lner == null ) )
		{
			throw new NullPointerException() ;
		}
		recset = new MkvPersistentRecordSet( mkv ,
											 lner ,
											 fields ) ;
		user_lner = clner ;
		chain_name = name ;
		pm = mkv.getPublishManager() ;

		pm.addPublishListener( p_lner ) ;
		chain = pm.getMkvChain( name ) ;
		if( chain != null )
		{
			subscribe() ;
		}
	}

	/*
	 * **************************
	 * public Methods
	 * **************************
	 */

	/**
	 * The close method shall be called to close this chain. All subscriptions
	 * and registration from the publish manager are removed.
	 */
	public void close()
	{
		pm.removePublishListener( p_lner ) ;
		// closed is guarded by this. Callbacks run check_asynch_close, so an event racing with
		// close still ends with everything cleared.
		synchronized( this )
		{
			closed = true ;
		}
		recset.close() ;
		clear( true ) ;
	}

	/**
	 * Subscribes one or permore fields listening to Mkv events.
	 * 
	 * @param fields
	 *            array containing the fields names that must be subscribed.
	 *            separators : . [ ] unaccepted chars. A star (*) can be used to
	 *            subscribe all fields of a component, policy or entitlements
	 */
	public void subscribe( String [] fields )
	{
		recset.subscribe( fields ) ;
	}

	/*
	 * **************************
	 * private/protected methods
	 * **************************
	 */
	private void clear( boolean clearRecSet )
	{
		unsubscribe( clearRecSet ) ;
		this.wait_idle = false ;
		this.chain = null ;
	}

	private void check_asynch_close()
	{
		synchronized( this )
		{
			if( !this.closed )
			{
				return ;
			}
		}
		clear( true ) ;
	}

	private void subscribe()
	{
		// Resetting startpos makes the next last-point event add records from position 0.
		ch_lner.startpos = 0 ;
		try
		{
			if( chain != null )
			{
				chain.subscribe( user_lner ) ;
			}
		}
		catch( MkvException ex )
		{
			// the user listener could not be subscribed: log and give up
			if( chain.mkv.checkLog( 100 ) )
				chain.mkv.log.add( 100, "PSH::ERROR Subscribe failed on chain " + chain_name + ": " + ex ) ;
			return ;
		}
		// The user listener is subscribed first. If the chain handler then fails, the user
		// listener is unsubscribed so it is not left half-registered.
		try
		{
			if( chain != null )
			{
				chain.subscribe( ch_lner ) ;
			}
		}
		catch( MkvException ex )
		{
			// undo the user listener subscription
			try
			{
				if( chain != null )
				{
					chain.unsubscribe( user_lner ) ;
				}
			}
			catch( MkvException e )
			{
			}
		}
	}

	private void unsubscribe( boolean clearRecset )
	{
		/* We have to unsubscribe the listeners. */
		try
		{
			if( this.chain != null )
			{
				this.chain.unsubscribe( this.ch_lner ) ;
			}
		}
		catch( MkvException ex )
		{
			// we shall ignore these exceptions even if they shall not arrive
		}
		try
		{
			if( this.chain != null )
			{
				this.chain.unsubscribe( this.user_lner ) ;
			}
		}
		catch( MkvException e )
		{
			// we shall ignore these exceptions even if they shall not arrive
		}
		if( clearRecset )
		{
			recset.clear() ;
		}
	}

	private void subscribeAllRecords( int startpos )
	{
		if( chain != null )
		{
			int size = chain.size() ;
			for( int i = startpos ; i < size ; i++ )
			{
				this.recset.add( ( String ) chain.get( i ) ) ;
			}
		}
	}

	/*
	 * **************************
	 * private/protected inner classes
	 * **************************
	 */
	protected class chainHandler
		implements MkvChainListener
	{
		int startpos = 0 ;

		public void onSupply( MkvChain chain ,
							  String record ,
							  int pos ,
							  MkvChainAction action )
		{
			switch( action.intValue() )
			{
			case 0: // delete
				// A record can appear more than once in a chain. It leaves the set only when no
				// copy remains.
				if( !chain.contains( record ) )
				{
					recset.remove( record ) ;
				}
				break ;
			case 1: // insert
			case 2: // append
				recset.add( record ) ;
				break ;
			case 3: // clear
				recset.clear() ;
				startpos = 0 ;
				break ;
			case 4: // last point
				// Adds records from startpos up to the current size, then moves startpos on. For
				// example, startpos 0 and size 5 adds positions 0 to 4 and sets startpos to 5.
				subscribeAllRecords( startpos ) ;
				startpos = chain.size() ;
				break ;
			case 5: // gap
				// After a gap, only records still in the chain are kept, and the next last point
				// rescans from 0.
				recset.retainAll( chain ) ;
				startpos = 0 ;
				break ;
			default:
				break ;
			}
			check_asynch_close() ;
		}
	}

	protected class publishEventHandler
		implements MkvPublishListener
	{
		public void onPublish( MkvObject object ,
							   boolean start ,
							   boolean dwl )
		{
			if( object.getMkvObjectType() == MkvObjectType.CHAIN )
			{
				if( !object.getName().equals( chain_name ) )
				{
					return ;
				}

				/*
				 * If the chain is unpublished we should also clear the
				 * persistent set and we cannot receive updates for it.
				 */
				if( !start )
				{
					// On unpublish the record set is cleared only when dwl is false.
					clear( !dwl ) ;
				}
				else
				{
					chain = ( MkvChain ) object ;
					if( dwl )
					{
						// With dwl set, subscribing waits until the chain's publisher reports
						// idle.
						wait_idle = true ;
					}
					else
					{
						subscribe() ;
					}
				}
				check_asynch_close() ;
			}
		}

		public void onPublishIdle( String component ,
								   boolean start )
		{
			if( start && wait_idle )
			{
				// Only an idle notice from the component that publishes the chain triggers the
				// deferred subscribe.
				if( ( chain != null )
					&& ( chain.getFrom().equals( component ) ) )
				{
					/*
					 * Now that the publishing component is idle we can
					 * subscribe the chain.
					 */
					wait_idle = false ;
					subscribe() ;
				}
				check_asynch_close() ;
			}
		}

		public void onSubscribe( MkvObject object )
		{
		}
	}

	/*
	 * **************************
	 * private/protected variables
	 * **************************
	 */
	private final MkvPublishManager pm ;
	private final MkvChainListener user_lner ;
	private final String chain_name ;
	private final MkvPersistentRecordSet recset ;
	private MkvChain chain ;
	private boolean closed = false ;
	private boolean wait_idle = false ;
	private final chainHandler ch_lner = new chainHandler() ;
	private final MkvPublishListener p_lner = new publishEventHandler() ;
}
