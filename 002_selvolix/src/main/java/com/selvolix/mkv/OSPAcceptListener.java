/*
 * Accept listener that checks the header of a new socket and, if it passes, hands the socket to a
 * new non-blocking MkvConnection.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.proactor.MkvAcceptEvent;
import com.selvolix.mkv.proactor.MkvAcceptListener;
import com.selvolix.utils.InputByteBuffer;

import java.io.IOException;
import java.nio.channels.SocketChannel;

class OSPAcceptListener implements MkvAcceptListener {
	private final Mkv mkv;

	public OSPAcceptListener(final Mkv mkv) {
		this.mkv = mkv;
	}

	public boolean handleAccept(final MkvAcceptEvent evt) throws IOException {
		final InputByteBuffer hbb = evt.getHeader();
		final SocketChannel nsc = evt.getSocketChannel();

		hbb.reset();
		final byte bb[] = new byte[hbb.getSize()];
		hbb.read(bb);
		// Reading the copy advanced the buffer, so it is rewound before the length and packet
		// count are read from its start.
		hbb.reset();
		final int blen = hbb.readInt();
		final int packets = hbb.readInt();

		if (packets == 1 && blen >= 44 && blen < 32768) {
			nsc.configureBlocking(false);
			new MkvConnection(mkv, nsc, bb, mkv.getProperties().getDefaultConnectionQoS());
			return true;
		}
		return false;
	}
}
