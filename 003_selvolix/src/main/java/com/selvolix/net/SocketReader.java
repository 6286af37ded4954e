/*
 * Fills a ByteBuffer completely from a SocketChannel, waiting on a private OP_READ selector
 * between reads.
 */
package com.selvolix.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public final class SocketReader{
    final Selector selector = Selector.open();
    final SocketChannel channel;        
    
    public SocketReader(SocketChannel socketChannel) throws IOException{
        this.channel = socketChannel;
        this.channel.register(selector, SelectionKey.OP_READ);
    }
    
    public void readFully(final ByteBuffer buffer) throws IOException{
        // Loops until the buffer has no space left; end of stream before that throws EOFException,
        // and bytes already read stay in the buffer.
        while (buffer.hasRemaining()){
            selector.select();
            int n = channel.read(buffer);
            if (n<0) throw new EOFException();
        }
    }
    
    public SocketChannel getChannel(){
        return channel;
    }
}
