/*
 * Hands out positive int ids and reuses released ones only after they age through three bitmasks:
 * released, pending and reuse. rotateIfDue moves the released batch to pending once pending is
 * empty and over 30 seconds have passed since that batch's first release. It moves pending to
 * reuse once reuse is exhausted and pending has waited over a minute. allocate starts at the
 * batch's lowest id and steps to following set bits, or counts up from 1 when no batch is ready.
 */
package com.selvolix.utils;

public class IdGenerator
{
	private int nextId = 1, reuseId = 0, reuseRemaining = 0, lowestReleasedId = 0, releasedCount = 0, pendingLowestId = 0, pendingCount = 0;
	private int[] reuseIds = new int[ 1000 ], releasedIds = new int[ 1000 ], pendingIds = new int[ 1000 ];
	private long releasedSince = System.currentTimeMillis(), rotatedAt = System.currentTimeMillis();
	
	private void rotateIfDue( long now )
	{
		if ( reuseRemaining <= 0 && pendingCount > 0 &&  now - rotatedAt > 1 * 60 * 1000 ) {
			int [] tmp = reuseIds;
			
			reuseRemaining = pendingCount; 
			reuseId = pendingLowestId;
			reuseIds = pendingIds;

			pendingCount = 0;
			pendingLowestId = 0;
			pendingIds = tmp;
		}
		
		if ( pendingCount <= 0 && now - releasedSince > 30 * 1000 ) {
			int [] tmp = pendingIds;
			
			pendingCount = releasedCount;
			pendingLowestId = lowestReleasedId;
			pendingIds = releasedIds;
			rotatedAt = now;
			
			releasedCount = 0;
			lowestReleasedId = 0;
			releasedIds = tmp;
		}
	}
	
	public int allocate()
	{
		int res;
		
		rotateIfDue( System.currentTimeMillis() );
		
		if ( reuseId == 0 )
			return nextId++;
		else {
			res = reuseId;
			// reuseRemaining counts ids left in the batch; at zero the batch ends.
			if ( --reuseRemaining > 0 ) {
				reuseId = BitMaskUtil.nextSetBit( reuseIds, res );
				if ( reuseId == -1 )
					reuseId = 0;
			} else
				reuseId = 0;
			BitMaskUtil.clear( reuseIds, res );
			return res;
		}
	}

	public void release( int id )
	{
		// 0 is never recorded, since 0 means "none" in reuseId and lowestReleasedId.
		if ( id == 0 )
			return;
		
		// Grows all three bitmasks together: 1000 ints cover ids below 32000, and id 32000 grows
		// them to 2000 ints.
		if ( reuseIds.length * 32 <= id ) {
			int[] new_available = new int[ ( id / 32 ) * 2 ];
			int[] new_free = new int[ ( id / 32 ) * 2 ];
			int[] new_released = new int[ ( id / 32 ) * 2 ];

			System.arraycopy( reuseIds, 0, new_available, 0, reuseIds.length );
			System.arraycopy( pendingIds, 0, new_free, 0, reuseIds.length );
			System.arraycopy( releasedIds, 0, new_released, 0, reuseIds.length );
			reuseIds = new_available;
			pendingIds = new_free;
			releasedIds = new_released;
		}

		long now = System.currentTimeMillis();
		
		rotateIfDue( now );
		
		if ( lowestReleasedId == 0 )
			releasedSince = now;
		
		BitMaskUtil.set( releasedIds, id );
		if ( lowestReleasedId == 0 || id < lowestReleasedId )
			lowestReleasedId = id;
		releasedCount++;
	}
}
