/*
 * Callbacks that receive record bytes with a level and optional offset, record names, and integer
 * fields.
 */
package com.selvolix.registry;

public interface RecordSink {
	public void sendBytes(int level, byte[] recSnapshot);
	public void sendBytesWithOffset(int level, int offset, byte[] recSnapshot);
	public void sendString(String recName);
	public void sendInt(String fname, int value);
}
