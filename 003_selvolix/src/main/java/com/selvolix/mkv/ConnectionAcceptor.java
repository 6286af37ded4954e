/*
 * Checks the header of a newly accepted socket and, if it describes one packet of an allowed
 * length, hands the channel and a copy of the header bytes to a new MkvConnection. The method
 * returns false to refuse the connection and true once it is handed over.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.ChannelEvent;
import com.selvolix.mkv.events.Filter;
import com.selvolix.utils.BinaryReader;

import java.io.IOException;
import java.nio.channels.SocketChannel;

class ConnectionAcceptor implements Filter {

    private final Mkv mkv;

    public ConnectionAcceptor(Mkv mkv) {
        this.mkv = mkv;
    }

    public boolean accept(ChannelEvent evt) throws IOException {
        BinaryReader hbb = evt.getHeader();
        SocketChannel nsc = evt.getChannel();
        // verify hbb
        hbb.rewind();
        // The whole header is copied first, and the reader is then rewound so the two ints below
        // are read from its start.
        byte[] bb = new byte[hbb.getLimit()];
        hbb.readSome(bb);
        hbb.rewind();
        int blen = hbb.readInt();
        int packets = hbb.readInt();
        // Only one packet with a length from 44 to 32767 passes; 44 and 32767 are accepted, 43 and
        // 32768 are refused.
        if(packets != 1 || blen < 44 || blen >= 32768) {
            return false;
        } 
        nsc.configureBlocking(false);
        new MkvConnection(mkv, nsc, bb, mkv.getProperties().getDefaultConnectionQoS());
        return true;
    }

}
