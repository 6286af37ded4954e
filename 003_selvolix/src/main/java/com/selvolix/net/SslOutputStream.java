/*
 * Encrypting variant of SocketOutputStream: buffer holds plaintext, and flushBuffer wraps it with
 * the SSLEngine into packetBuffer before writing the TLS records to the channel.
 */
package com.selvolix.net;

import com.selvolix.utils.SslUtils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public class SslOutputStream extends SocketOutputStream{
    final ByteBuffer packetBuffer;
    final SSLEngine engine;

    public SslOutputStream(SocketChannel sc, int size, SSLEngine sslEngine) throws IOException{
        super(sc,size,ByteBuffer.allocate(size));
        this.engine = sslEngine;
        this.packetBuffer = ByteBuffer.allocateDirect(sslEngine.getSession().getPacketBufferSize()); 
    }

    @Override
    protected void flushBuffer() throws IOException{
        for (;buffer.hasRemaining();){
            // Locking on the engine keeps wrap apart from other code that also locks the engine,
            // as SocketInputStream does around unwrap.
            synchronized(engine){
                SSLEngineResult wr;
                wr = engine.wrap(buffer,packetBuffer);
                try {
                    SslUtils.runDelegatedTasks(wr,engine);
                }catch (Exception ex) {
                    throw new IOException();
                }
            }
            packetBuffer.flip();
            selector.select();
            if (channel.write(packetBuffer)<0) throw new EOFException();
            packetBuffer.compact();
        }
        // Records wrapped but not fully written by the loop are drained here, so flushBuffer
        // returns only after every encrypted byte reaches the channel.
        packetBuffer.flip();
        while (packetBuffer.hasRemaining()){
            selector.select();
            if (channel.write(packetBuffer)<0) throw new EOFException();
        }
        packetBuffer.compact();
    }
}
