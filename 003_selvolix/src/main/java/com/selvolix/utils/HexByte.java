/*
 * Formats the low eight bits of a long as two uppercase hex digits, optionally followed by a
 * space: 0x1A5 gives "A5 " and 7 gives "07 ".
 */
package com.selvolix.utils;

final class HexByte
{
	final Long value;
	final boolean zeroPad;
	final boolean trailingSpace;

	HexByte ( long value, boolean putSpaces )
	{
		this.trailingSpace = putSpaces; 
		this.value = new Long( value & 0xFFL );
		if ( (value & 0xFFL) < 16L )
			this.zeroPad = true;
		else
			this.zeroPad = false;
	}

	HexByte ( long value )
	{
		this( value, true );
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if ( this.zeroPad )
			sb.append( "0" );
		sb.append( Long.toHexString(value.longValue()).toUpperCase() );
		if( this.trailingSpace )
			sb.append( " " );
		return new String(sb);
	}
}
