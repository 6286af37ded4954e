/*
 * Writes to a SocketChannel as a blocking OutputStream: each write copies the bytes into buffer,
 * and flushBuffer waits on a private OP_WRITE selector until the channel has taken them all.
 * Nothing stays buffered between calls, so flush does nothing.
 */
package com.selvolix.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SocketOutputStream extends OutputStream{
    final Selector selector;
    final SocketChannel channel;
    final ByteBuffer buffer;

    protected SocketOutputStream(SocketChannel sc, int size, ByteBuffer buf) throws IOException{
        this.buffer = buf;
        this.buffer.clear();
        this.selector = Selector.open();
        this.channel = sc;
        sc.register(selector,SelectionKey.OP_WRITE);
    }

    public SocketOutputStream(SocketChannel sc, int size) throws IOException{
        this(sc,size,ByteBuffer.allocateDirect(size));
    }

    protected void flushBuffer() throws IOException{
        while (buffer.hasRemaining()){
            selector.select();
            if (channel.write(buffer)<0) throw new EOFException();
        }
    }

    @Override
    public void write(int b) throws IOException{
        buffer.clear();
        buffer.put((byte)b);
        buffer.flip();
        flushBuffer();
    }

    @Override
    public void write(byte[] b,int off,int len) throws IOException{
        buffer.clear();
        // A len above the buffer capacity makes put throw BufferOverflowException before anything
        // is sent.
        buffer.put(b,off,len);
        buffer.flip();
        flushBuffer();
    }

    @Override
    public void flush() throws IOException{
    }

    @Override
    public void close() throws IOException{
        // Releases only the private selector; the channel is left open.
        selector.close();
    }
}
