/*
 * Holds two mutable int fields, req and lock, set together when constructed.
 */
package com.selvolix.mkv;

final class CacheValue {	
	int req;
	int lock;

	CacheValue(int req, int lock)
	{
		this.req = req;
		this.lock = lock;
	}
}
