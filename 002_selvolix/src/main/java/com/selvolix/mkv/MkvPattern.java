package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.Bits;

import java.util.ArrayList;

/**
 * A pattern is a name ending in '.' whose records share one MkvType. The type may stay unresolved,
 * kept only as a string, until it is published.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPattern
	extends MkvObject
{
	/*
	 * ***************************
	 * public Constructors
	 * ***************************
	 */

	/**
	 * Builds a MkvPattern object.
	 * 
	 * @param name
	 *            name of the pattern. It must finish with '.'
	 * @param type
	 *            name or the mkv type of the records that are part of this
	 *            pattern
	 * 
	 */
	public MkvPattern( String name ,
					   String type )
		throws MkvException
	{
		this( Mkv.getInstance_int() ,
			  name ,
			  type ) ;
	}

	/*
	 * ****************************
	 * public Methods
	 * ****************************
	 */

	/**
	 * Subscribes the field masks included in fields array
	 * 
	 * @param fields
	 *            array containing the fields names that must be subscribed.
	 *            separators : . [ ] unaccepted chars. A star (*) can be used to
	 *            subscribe all fields of a component, policy or entitlements
	 * @param lner
	 *            object implementing an MkvRecordListener
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             the object on which the user performed the suscription is not
	 *             available anymore
	 * @throws MkvTypeNotFoundException
	 *             If this instance does not have a valid type attached, this
	 *             exception is thrown: before calling this method be sure that
	 *             a valid type is returned by getPublishManager.getMkvType
	 * @throws MkvConnectionException
	 *             if the client is in slave mode and the subscribe service for
	 *             this record does not exist
	 */
	public void subscribe( String [] fields ,
						   MkvRecordListener lner )
		throws MkvObjectNotAvailableException ,
			   MkvTypeNotFoundException ,
			   MkvConnectionException
	{
		if( ( fields == null ) || ( lner == null ) )
		{
			throw new NullPointerException() ;
		}

		// checkValidity throws when mkvType is null, so the next line can use it without a check.
		checkValidity() ;

		// The mask is taken from SIntArrayPool and must be pushed back even when subscribe_int
		// throws, hence the finally.
		int[] mask = mkvType.getFieldMask( fields ) ;

		try
		{
			subscribe_int( lner ,
						   mask ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Subscribes the field masks included in fields array
	 * 
	 * @param fields
	 *            array containing the fields Indexes that must be subscribed
	 * @param lner
	 *            object implementing an MkvRecordListener
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             the object on which the user performed the suscription is not
	 *             available anymore
	 * @throws IndexOutOfBoundsException
	 *             One of the indexes in fields is greater than the last field
	 *             index on the type
	 * @throws MkvTypeNotFoundException
	 *             If this instance does not have a valid type attached, this
	 *             exception is thrown: before calling this method be sure that
	 *             a valid type is returned by getPublishManager.getMkvType
	 * @throws MkvConnectionException
	 *             if the client is in slave mode and the subscribe service for
	 *             this record does not exist
	 */
	public void subscribe( int [] fields ,
						   MkvRecordListener lner )
		throws MkvObjectNotAvailableException ,
			   MkvTypeNotFoundException ,
			   MkvConnectionException ,
			   IndexOutOfBoundsException
	{
		if( ( fields == null ) || ( lner == null ) )
		{
			throw new NullPointerException() ;
		}

		checkValidity() ;

		int[] mask = mkvType.getFieldMask( fields ) ;

		try
		{
			subscribe_int( lner ,
						   mask ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Subscribes all the fields masks of the pattern
	 * 
	 * @param lner
	 *            object implementing an MkvRecordListener
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             the object on which the user performed the suscription is not
	 *             available anymore
	 * @throws MkvTypeNotFoundException
	 *             If this instance does not have a valid type attached, this
	 *             exception is thrown: before calling this method be sure that
	 *             a valid type is returned by getPublishManager.getMkvType
	 * @throws MkvConnectionException
	 *             if the client is in slave mode and the subscribe service for
	 *             this record does not exist
	 */
	public void subscribe( MkvRecordListener lner )
		throws MkvObjectNotAvailableException ,
			   MkvTypeNotFoundException ,
			   MkvConnectionException
	{
		if( lner == null )
		{
			throw new NullPointerException() ;
		}

		/* Prepare the field mask. */
		checkValidity() ;
		// Same pooled-mask rule as above: the all-fields mask is returned in the finally.
		int[] mask = mkvType.getAllFieldMask() ;

		try
		{
			subscribe_int( lner ,
						   mask ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Unsubscribes one or permore fields listening to Mkv events.
	 * 
	 * @param fields
	 *            array containing the fields names that must be unsubscribed.
	 * @param lner
	 *            object implementing an MkvRecordListener
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             the object on which the user performed the unsuscription is
	 *             not available anymore
	 * @throws MkvTypeNotFoundException
	 *             If this instance does not have a valid type attached, this
	 *             exception is thrown: before calling this method be sure that
	 *             a valid type is returned by getPublishManager.getMkvType
	 * @throws MkvConnectionException
	 *             if the client is in slave mode and the subscribe service for
	 *             this record does not exist
	 */
	public void unsubscribe( String [] fields ,
							 MkvRecordListener lner )
		throws MkvObjectNotAvailableException ,
			   MkvTypeNotFoundException ,
			   MkvConnectionException
	{
		if( ( fields == null ) || ( lner == null ) )
		{
			throw new NullPointerException() ;
		}

		checkValidity() ;

		int[] mask = mkvType.getFieldMask( fields ) ;

		try
		{
			unsubscribe_int( lner ,
							 mask ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Unsubscribes one or permore fields listening to Mkv events.
	 * 
	 * @param fields
	 *            array containing the fields Indexes that must be unsubscribed
	 * @param lner
	 *            object implementing an MkvRecordListener
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             the object on which the user performed the unsuscription is
	 *             not available anymore
	 * @throws MkvTypeNotFoundException
	 *             If this instance does not have a valid type attached, this
	 *             exception is thrown: before calling this method be sure that
	 *             a valid type is returned by getPublishManager.getMkvType
	 * @throws MkvConnectionException
	 *             if the client is in slave mode and the unsubscribe service
	 *             for this record does not exist
	 */
	public void unsubscribe( int [] fields ,
							 MkvRecordListener lner )
		throws MkvObjectNotAvailableException ,
			   MkvTypeNotFoundException ,
			   MkvConnectionException
	{
		if( ( fields == null ) || ( lner == null ) )
		{
			throw new NullPointerException() ;
		}

		checkValidity() ;

		int[] mask = mkvType.getFieldMask( fields ) ;

		try
		{
			unsubscribe_int( lner ,
							 mask ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Unsubscribes any fields listening to Mkv events.
	 * 
	 * @param lner
	 *            object implementing an MkvRecordListener
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             the object on which the user performed the unsuscription is
	 *             not available anymore
	 * @throws MkvTypeNotFoundException
	 *             If this instance does not have a valid type attached, this
	 *             exception is thrown: before calling this method be sure that
	 *             a valid type is returned by getPublishManager.getMkvType
	 * @throws MkvConnectionException
	 *             if the client is in slave mode and the unsubscribe service
	 *             for this record does not exist
	 */
	public void unsubscribe( MkvRecordListener lner )
		throws MkvObjectNotAvailableException ,
			   MkvTypeNotFoundException ,
			   MkvConnectionException
	{
		if( lner == null )
		{
			throw new NullPointerException() ;
		}

		checkValidity() ;

		int[] mask = mkvType.getAllFieldMask() ;

		try
		{
			unsubscribe_int( lner ,
							 mask ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Checks if the record is subscribed connection and entitlements wise.
	 * 
	 * @return <code>true</code> if this record is subscribed.
	 */
	public boolean isSubscribed()
	{
		return( mkv.getSubscribeManager().isSubscribed( this ) ) ;
	}

	/**
	 * Checks if the record is subscribed connection wise.
	 * 
	 * @return <code>true</code> if this record is routed remotely.
	 */
	public boolean isRemotelySubscribed()
	{
		// With no type yet, nothing can be routed, so this answers false instead of throwing.
		if( this.getMkvType() == null )
		{
			return( false ) ;
		}

		// Pooled bit array sized for every field of the type. The subscribe manager fills it with
		// the fields subscribed connection wise.
		int[] subfields = Bits.pooledAlloc( this.getMkvType().size() ) ;

		try
		{
			mkv.getSubscribeManager().getConnectionSubscription( this ,
															     subfields ) ;

			// True if at least one field is routed.
			return( !Bits.isEmpty( subfields ) ) ;
		}
		finally
		{
			SIntArrayPool.push( subfields ) ;
		}
	}

	/**
	 * Checks if the fields included in indexes array are subscribed
	 * connection and entitlements wise.
	 * 
	 * @param indexes
	 *            array containing the fields indexes that must be checked for
	 *            subscription
	 * 
	 * @return true only if all the fields in indexes array are subscribed
	 * 
	 * @throws IndexOutOfBoundsException
	 *             One of the indexes is greater than the last field
	 *             index on the type or less than 0
	 */
	public boolean isSubscribed( int [] indexes )
		throws IndexOutOfBoundsException
	{
		// Unlike subscribe, an unresolved type yields false here rather than an exception.
		if( mkvType == null )
		{
			return( false ) ;
		}

		int[] mask = mkvType.getFieldMask( indexes ) ;

		try
		{
			return( mkv.getSubscribeManager().isSubscribed( this ,
															mask ) ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Checks if the fields included in indexes array are routed to a component.
	 * 
	 * @param indexes
	 *            array containing the fields indexes that must be checked for
	 *            subscription
	 * 
	 * @return true only if all the fields in indexes array are routed
	 * 
	 * @throws IndexOutOfBoundsException
	 *             One of the indexes is greater than the last field
	 *             index on the type or less than 0
	 */
	public boolean isRemotelySubscribed( int [] indexes )
		throws IndexOutOfBoundsException
	{
		if( this.mkvType == null )
		{
			return( false ) ;
		}

		int[] mask = this.mkvType.getFieldMask( indexes ) ;
		// Two pooled arrays are taken here, and both are pushed back in the finally.
		int[] subfields = Bits.pooledAlloc( this.getMkvType().size() ) ;
		try
		{
			mkv.getSubscribeManager().getConnectionSubscription( this ,
																 subfields ) ;

			// True only if every bit of mask is also set in subfields.
			return( Bits.contains( subfields ,
								   mask ) ) ;
		}
		finally
		{
			SIntArrayPool.push( subfields ) ;
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Checks if the fields included in fields array are subscribed connection
	 * and entitlements wise.
	 * 
	 * @param fields
	 *            array containing the fields names that must be checked for
	 *            subscription
	 * 
	 * @return true only if all the fields in fields array are subscribed
	 * 
	 * @throws MkvFieldNotFoundException
	 *             if one of the strings in fields array does not match with any
	 *             of the field names on this record type
	 */
	public boolean isSubscribed( String [] fields )
		throws MkvFieldNotFoundException
	{
		if( mkvType == null )
		{
			return( false ) ;
		}

		int[] mask = mkvType.getFieldMask( fields ) ;

		try
		{
			return( mkv.getSubscribeManager().isSubscribed( this ,
															mask ) ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Checks if the fields included in fields array are routed to a component.
	 * 
	 * @param fields
	 *            array containing the fields names that must be checked for
	 *            subscription
	 * 
	 * @return true only if all the fields in fields array are routed
	 * 
	 * @throws MkvFieldNotFoundException
	 *             if one of the strings in fields array does not match with any
	 *             of the field names on this record type
	 */
	public boolean isRemotelySubscribed( String [] fields )
		throws MkvFieldNotFoundException
	{
		if( this.mkvType == null )
		{
			return( false ) ;
		}

		// Names are turned into indexes, not a mask, because isRemotelySubscribed(int[]) builds
		// the mask itself. The pooled index array is returned afterwards.
		int[] mask = this.mkvType.getPooledFieldIndexes( fields ) ;
		try
		{
			return( this.isRemotelySubscribed( mask ) ) ;
		}
		finally
		{
			SIntArrayPool.push( mask ) ;
		}
	}

	/**
	 * Checks if the listener lner is subscribed for any field
	 * connection and entitlements wise.
	 * 
	 * @param lner
	 *            listener to check for subscription
	 * 
	 * @return <code>true</code> if lner is subscribed for this record
	 */
	public boolean isSubscribed( MkvRecordListener lner )
	{
		return( mkv.getSubscribeManager().isSubscribed( this ,
														lner ) ) ;
	}

	/**
	 * Checks if the listener lner is subscribed for the fields included in
	 * indexes array connection and entitlements wise.
	 * 
	 * @param lner
	 *            listener to check for subscription
	 * @param indexes
	 *            array containing the field indexes that must be checked for
	 *            subscription
	 * 
	 * @return <code>true</code> if lner is subscribed for this record, false
	 *         otherwise
	 * 
	 * @throws IndexOutOfBoundsException
	 *             One of the indexes is greater than the last field
	 *             index on the type or less than 0
	 */
	public boolean isSubscribed( MkvRecordListener lner ,
								 int [] indexes )
		throws IndexOutOfBoundsException
	{
		return( mkv.getSubscribeManager().isSubscribed( this ,
														lner ,
														indexes ) ) ;
	}

	/**
	 * Checks if the listener lner is subscribed for the fields included in
	 * fields array connection and entitlements wise.
	 * 
	 * @param lner
	 *            listener to check for subscription
	 * @param fields
	 *            array containing the field names that must be checked for
	 *            subscription
	 * 
	 * @return <code>true</code> if lner is subscribed for this record, false
	 *         otherwise
	 * 
	 * @throws MkvFieldNotFoundException
	 *             if one of the strings in fields array does not match with any
	 *             of the field names on this record type
	 */
	public boolean isSubscribed( MkvRecordListener lner ,
								 String [] fields )
		throws MkvFieldNotFoundException
	{
		if( mkvType == null )
		{
			return( false ) ;
		}

		// Pooled index array, pushed back once the check is done.
		int[] indexes = mkvType.getPooledFieldIndexes( fields ) ;

		try
		{
			return( mkv.getSubscribeManager().isSubscribed( this ,
															lner ,
															indexes ) ) ;
		}
		finally
		{
			SIntArrayPool.push( indexes ) ;
		}
	}

	public String getType()
	{
		return( typeStr ) ;
	}

	/**
	 * Returns the MkvType of this object
	 * 
	 * @return the type object
	 */
	public MkvType getMkvType()
	{
		return( mkvType ) ;
	}

	/*
	 * **************************
	 * package protected Methods
	 * **************************
	 */

	/**
	 * Builds a MkvPattern object.
	 * 
	 * @param name
	 *            name of the pattern. It must finish with '.'
	 * @param type
	 *            name or the mkv type of the records that are part of this
	 *            pattern
	 * 
	 */
	MkvPattern( Mkv mkv ,
				String name ,
				String type )
		throws MkvException
	{
		this( mkv ,
			  name ,
			  mkv.getProperties().component_name ,
			  mkv.getProperties().component_name ,
			  type ,
			  MkvObject.getTimeStamp() ) ;
	}

	/**
	 * Builds a MkvPattern object.
	 * 
	 * @param mkv
	 *            object on which this pattern is built
	 * @param name
	 *            name of the object
	 * @param from
	 *            name of the component that is publishing this object
	 * @param orig
	 *            name of the original publisher of this object
	 * @param type
	 *            name or the mkv type of the records that are part of this
	 *            pattern
	 * @param seq
	 *            timestamp of the object
	 * 
	 * @throws MkvException
	 */
	MkvPattern( Mkv mkv ,
				String name ,
				String from ,
				String orig ,
				String type ,
				int seq )
		throws MkvException
	{
		super( mkv ,
			   name ,
			   from ,
			   orig ,
			   MkvObjectType.PATTERN ,
			   seq ) ;

		if( type == null )
		{
			throw new NullPointerException() ;
		}

		// A name without the trailing '.' is rejected with MkvException.
		if( !name.endsWith( "." ) )
		{
			throw new MkvException( "'" + name + "' does not end with a '.'" ) ;
		}

		// The type may not be published yet. The raw string is then kept until setMkvType resolves
		// it.
		mkvType = mkv.getPublishManager().getMkvType( type ) ;
		if( mkvType == null )
		{
			typeStr = type ;
		}
		else
		{
			typeStr = mkvType.getName() ;
		}
	}

	/**
	 * Checks run in order: object availability, then type, then the Mkv instance.
	 */
	private void checkValidity()
		throws MkvTypeNotFoundException ,
			   MkvObjectNotAvailableException
	{
		if( !isValid() )
		{
			throw new MkvObjectNotAvailableException( getName() ) ;
		}
		if( mkvType == null )
		{
			throw new MkvTypeNotFoundException( "Pattern type [" + typeStr + "] not yet published" ) ;
		}
		mkv.checkValidity() ;
	}

	final void setStatOnUnpublish()
	{
		// Stats are adjusted only when not routing and only if some listener was subscribed.
		if( !mkv.isRouting() && ( listeners != null ) )
		{
			mkv.getLocalStat().removeSubscribedRec( true /* full */) ;
			mkv.getLocalStat().removeSubscribedFields( true /* full */,
													   mkv.getSubscribeManager().fieldSubscribed( this ) ) ;
		}
	}

	void subscribe_int( MkvRecordListener hndl ,
						int[] mask )
		throws MkvConnectionException
	{
		// Check entitlement
		DataEntitlementManager dem = mkv.getEntitlementManager().getDataEntitlementManager() ;
		// When dem.subscribe returns true, nothing more is done here. On false the subscription is
		// registered directly.
		if( !dem.subscribe( getName() ,
							hndl ,
							mask ) )
		{
			subscribe_int_noentcheck( hndl ,
									  mask ) ;
		}
	}

	void subscribe_int_noentcheck( MkvRecordListener hndl ,
								   int []mask )
		throws MkvConnectionException
	{
		// The mask must be non-null and have at least one bit set.
		assert( mask != null && !Bits.isEmpty( mask ) ) ;

		// Register as subscriber; 0 means nothing to send out, 2 an extension
		int sub_type = mkv.getSubscribeManager().add( this ,
													  mask ,
													  hndl ) ;
		// Zero means the subscribe manager already covers these fields, so nothing is sent out.
		if( sub_type != 0 )
		{
			try
			{
				// Try to update the subscription list on connection
				subscribeOut( mask ,
							  true /* start */,
							  sub_type == 2 ) ;
			}
			catch( MkvConnectionException con_ex )
			{
				// If the listener add failed on connection
				// remove it from the subscribers list
				mkv.getSubscribeManager().del( this ,
											   mask ,
											   hndl ) ;
				throw con_ex ;
			}
		}
	}

	final void subscribeOut( int [] mask ,
							 boolean start ,
							 boolean isExtension )
		throws MkvConnectionException
	{
		// A local pattern has no publisher connection. Returning before the try also leaves the
		// local stats untouched.
		if( isLocal() )
		{
			return ;
		}
		MkvConnection conn = mkv.getPlatform().getConnectionManager().find( getFrom() ) ;
		try
		{
			// Only an inbound connection from the publisher can carry the subscribe command.
			if( conn != null && conn.direction.isIn() )
			{
				// Send the subscribe command to parent
				conn.subscribe( this ,
								mask ,
								start ) ;

				/*
				 * Fire a global update of subscribe to notify the user that a
				 * subscription for this record was performed has been sent out.
				 */
				mkv.getEventDispatcher().notifyGlobalListeners( null/*
															 * listener
															 */,
																this ,
																mask ,
																start ) ;
			}
			else
			{
				// This is thrown inside the try, so the catch below replaces it with the "closed"
				// exception. It also removes a non-null connection that is not inbound.
				throw new MkvConnectionException( "Not longer connected to [" + getFrom() + "] publisher of [" + getName() + "]" ) ;
			}
		}
		catch( Throwable thw )
		{
			// Any failure, including runtime errors, tears down the connection before being
			// reported as MkvConnectionException.
			if( conn != null )
			{
				conn.removeConnection( thw ) ;
			}
			throw new MkvConnectionException( "Connection to [" + getFrom() + "] closed" ) ;
		}
		finally
		{
			// on any subscribed update local stats; a start counts only when a connection was
			// found, since a found connection that fails is removed and unpublishes the pattern,
			// which takes the stats off again
			if( start )
			{
				if( conn != null && !mkv.isRouting() )
				{
					if( !isExtension )
					{
						mkv.getLocalStat().addSubscribedRec( true /* full */) ;
					}
					mkv.getLocalStat().addSubscribedFields( true /* full */,
															Bits.cntbitset( mask ) ) ;
				}
			}
			else
			{
				if( !mkv.isRouting() )
				{
					if( !isExtension )
					{
						mkv.getLocalStat().removeSubscribedRec( true /* full */) ;
					}
					mkv.getLocalStat().removeSubscribedFields( true /* full */,
															   Bits.cntbitset( mask ) ) ;
				}

				/*
				 * An unsubscribe has been issued. We have to dump the cached
				 * entry.
				 */
				MkvSubscribeManager sm = mkv.getSubscribeManager() ;

				// synchronize on the publish manager
				synchronized( mkv.getPublishManager() )
				{
					// synchronize on the subscribe manager 
					synchronized( sm )
					{
						// remove filtered subscriptions
						sm.filterUnsubscribe( this ,
											  mask ) ;

						deallocCache( mask ) ;
					}
				}
			}
		}
	}

	void unsubscribe_int( MkvRecordListener hndl ,
						  int[] mask )
		throws MkvConnectionException
	{
		// Check entitlement
		DataEntitlementManager dem = mkv.getEntitlementManager().getDataEntitlementManager() ;
		// The result of the entitlement unsubscribe is ignored; the local unsubscribe always runs.
		dem.unsubscribe( getName() ,
						 hndl ,
						 mask ) ;

		unsubscribe_int_noentcheck( hndl ,
									mask ) ;
	}

	void unsubscribe_int_noentcheck( MkvRecordListener hndl ,
									 int[] mask )
		throws MkvConnectionException
	{
		assert( mask != null && !Bits.isEmpty( mask ) ) ;

		// Remove the listener; 0 means nothing to send out, 2 an extension
		int unsub_type = mkv.getSubscribeManager().del( this ,
														mask ,
														hndl ) ;
		// Zero means other subscribers still need these fields, so no unsubscribe is sent.
		if( unsub_type != 0 )
		{
			subscribeOut( mask ,
						  false /* start */,
						  unsub_type == 2 ) ;
		}
	}

	/**
	 * Drops filtered subscriptions and cached data for every record currently matched by this
	 * pattern.
	 */
	final void deallocCache( int[] fields )
	{

		MkvSubscribeManager sm = mkv.getSubscribeManager() ;

		ArrayList recs = mkv.getPublishManager().getPattern( this ) ;
		// tmpMask starts zeroed and has fields ORed in before each record. Every record therefore
		// gets at least the pattern bits, and fields itself is never passed on.
		int[] tmpMask = SIntArrayPool.popz( fields.length ) ;
		try
		{
			for( int i = recs.size() - 1 ; i >= 0 ; i-- )
			{
				MkvRecord rec = ( MkvRecord ) recs.get( i ) ;

				/*
				 * We must remove the records from the filtered subscribtion
				 * list. 
				 */
				Bits.or( fields ,
						 tmpMask ) ;
				sm.filterUnsubscribe( rec ,
									  tmpMask ) ;

				/* Deallocate the cache for the record. */
				rec.deallocCache( tmpMask ) ;
			}
		}
		finally{
			SIntArrayPool.push( tmpMask ) ;
			recs.clear() ;
		}
	}

	/**
	 * A null type clears mkvType but keeps the last known type name.
	 */
	final void setMkvType( MkvType t )
	{
		mkvType = t ;
		if( t != null )
		{
			typeStr = t.getName() ;
		}
	}

	/*-
	 *******************************
	    private variables
	 *******************************
	 */
	/*
	 * type of the object. It can be an MkvType or just a type string if remote
	 * type has not been published yet
	 */
	private String typeStr ;
	private MkvType mkvType ;

	final int getChecksum()
	{
		// The checksum is 0 while the type is unresolved.
		if( mkvType != null )
		{
			return( mkvType.getChecksum() ) ;
		}
		else
		{
			return( 0 ) ;
		}
	}

	/*-
	 *******************************
	    package protected variables
	 *******************************
	 */
	MkvRecordSubscribe[] listeners ; // listeners subscribed to this pattern
	int [] subscribedFields ; // list of subscribed fields	
	MkvRecordSubscribe[] connections ; // list of connections subscribed to this
									   // pattern
}
