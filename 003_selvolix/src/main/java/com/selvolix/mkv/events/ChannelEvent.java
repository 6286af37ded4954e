package com.selvolix.mkv.events;

import com.selvolix.utils.BinaryReader;

import java.nio.channels.SocketChannel;
import java.util.EventListener;

/**
 * Fields are final and stored exactly as passed, with no null checks, so each getter returns the
 * same reference the event was built with.
 */
public class ChannelEvent implements EventListener {
	private final Object userData;
	private final SocketChannel channel;
	private final BinaryReader header;

	/**
	 * Creates a channel event.
	 * 
	 * @param userData the attached user data
	 * @param channel the socket channel
	 * @param header the header reader
	 */
	public ChannelEvent(Object userData, SocketChannel channel, BinaryReader header) {
		this.userData = userData;
		this.channel = channel;
		this.header = header;
	}

	/**
	 * @return {@link #userData userData}
	 */
	public Object getUserData() {
		return userData;
	}

	/**
	 * @return {@link #channel channel}
	 */
	public SocketChannel getChannel() {
		return channel;
	}

	/**
	 * @return {@link #header header}
	 */
	public BinaryReader getHeader() {
		return header;
	}
}
