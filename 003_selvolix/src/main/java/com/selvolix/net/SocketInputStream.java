/*
 * Presents a SocketChannel as a blocking InputStream: reads wait on a private selector registered
 * for OP_READ, with an optional receive timeout. Decoded bytes sit in readBuffer in read mode.
 * When it runs short, fillBuffer refills it either straight from the channel or, once setSSLEngine
 * is called, by unwrapping TLS records gathered in packetBuffer. Each polling pass of a refill
 * calls the registered listeners. Reads return the full requested count or throw, with
 * EOFException at end of stream.
 */
package com.selvolix.net;

import com.selvolix.utils.SslUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

public class SocketInputStream extends InputStream{
    private final Selector selector;
    private final SocketChannel channel;
    private ByteBuffer readBuffer;
    private ByteBuffer packetBuffer;
    private final SelectionKey selectionKey;    
    private double bytesRead;    
    private long timeout;	
    private SSLEngine engine = null;    
    private final int bufferSize;
    /**
     * Starts true so the first notifyListeners builds listenerArray, which is null until then.
     */
    private volatile boolean dirty = true;
    
    private Listener[] listenerArray;
    
    HashSet<Listener> listeners = new HashSet<Listener>();

    public static interface Listener{
        public void onData();
    }
    
    public void addListener(Listener listener){
        synchronized(listeners){
            if (listeners.add(listener)){
               dirty=true; 
            }
        }
    }
    
    private void notifyListeners(){
        // The unlocked check skips the lock on most calls, and the recheck under the lock rebuilds
        // the snapshot only after an add. Listener exceptions are swallowed so one listener cannot
        // abort a read.
        if (dirty){
            synchronized(listeners){
                if (dirty) listenerArray = listeners.toArray(new Listener[listeners.size()]);
                dirty = false;
            }
        }
        for (int i=0; i<listenerArray.length; i++){
            try{
                listenerArray[i].onData();
            }catch (Throwable e1){               
            }
        }
    }

    public void setSSLEngine(SSLEngine sslEngine)throws IOException{
        if (sslEngine==null) throw new NullPointerException();
        if (this.engine!=null) throw new IOException("SSLEngine already set");
        this.engine = sslEngine;
        SSLSession sslSession = sslEngine.getSession();
        // The plaintext buffer is replaced, so bytes still unread from the constructor's head are
        // dropped; it is sized at twice the application buffer, and flipping leaves it empty in
        // read mode.
        readBuffer = ByteBuffer.allocate(2 * sslSession.getApplicationBufferSize());
        packetBuffer = ByteBuffer.allocateDirect(sslSession.getPacketBufferSize()); 
        packetBuffer.clear();
        readBuffer.flip(); 
    }
    
    public SocketInputStream(SocketChannel sc, byte head[], int size,long timeout) throws IOException{
        this.selector = Selector.open();
        this.channel = sc;
	this.timeout = timeout;
        this.bufferSize = size;
        this.selectionKey = sc.register(selector,SelectionKey.OP_READ);
        this.readBuffer = ByteBuffer.allocate(size);
        this.packetBuffer = ByteBuffer.allocateDirect(size);
        // Head bytes become the first bytes read; a head longer than size overflows the buffer.
        if (head!=null) readBuffer.put(head);
        readBuffer.flip();
        this.selector.wakeup();
    }
    
    private int getAppBufferSize(){
        if (engine!=null){
            SSLSession sslSession = engine.getSession();
            return sslSession.getApplicationBufferSize();
        }else{
            return bufferSize;
        }
    }
    
    public void wakeup(){
        selector.wakeup();
    }
    
    public double getBytesRead(){
        return bytesRead;
    }    
    
    @Override
    public int read() throws IOException{
        // The mask maps the signed byte to 0..255; -1 is never returned, because end of stream
        // throws EOFException from the fill.
        if (readBuffer.remaining()>=1) return readBuffer.get() & 0xFF;
        byte [] bbuf = {0};
        read(bbuf,0,1);
        return bbuf[0] & 0xFF;
    }
    
    /**
     * Start of the current run of zero-byte reads, or 0 while data keeps arriving; it drives the
     * timeout in both fill paths.
     */
    private long idleSince;
    
    private void readPlain(final int len) throws IOException{
        // Both buffers are cleared, so this runs only once readBuffer is drained; it may read more
        // than len, up to the buffer capacity.
        readBuffer.clear();
        packetBuffer.clear();
        int n = channel.read(packetBuffer);
        if (n<0) throw new EOFException();
        bytesRead+=n;
        for (;packetBuffer.position()<len;){
            n = channel.read(packetBuffer);
            if (n<0) throw new EOFException();
            bytesRead+=n;
            // For example, with timeout 3000 each empty read waits up to 1000 ms on the selector,
            // and the IOException is thrown once more than 3000 ms have passed since the first
            // empty read; a timeout of 0 or less waits forever in 1 s slices.
            if (n==0) { 
                if (timeout<=0){
                    selector.select(1000);
                }else{
                    if (idleSince==0) {
                        idleSince = System.currentTimeMillis();
                    }
                    selector.select(Math.min(timeout, 1000));                
                    long elapsed = System.currentTimeMillis() - idleSince;
                    if (elapsed>timeout){
                        idleSince = 0;
                        throw new IOException("OSPTCP: SocketAliveMsg RECV TIMEOUT ("+timeout/1000+")");
                    }
                }
            }else{
                idleSince = 0;
            }
            notifyListeners();
        }
        packetBuffer.flip();
        readBuffer.put(packetBuffer);
        readBuffer.flip();
    }
    
    
    private void readSecure(int len) throws IOException{
        readBuffer.clear();
        for (;readBuffer.position()<len;){
            SSLEngineResult rr;
            synchronized(engine){
                // packetBuffer stays in write mode between calls and so keeps leftover encrypted
                // bytes; it is flipped for unwrap and compacted back. When unwrap consumed input,
                // the loop unwraps again before reading the network.
                packetBuffer.flip();
                rr = engine.unwrap(packetBuffer, readBuffer); 
                packetBuffer.compact();
                SslUtils.runDelegatedTasks(rr,engine);
                if (rr.bytesConsumed()!=0) continue;
            }
            int n = channel.read(packetBuffer);
            if (n<0) throw new EOFException();
            if (n==0) { 
                if (timeout<=0){
                    selector.select(1000);
                }else{
                    if (idleSince==0) {
                        idleSince = System.currentTimeMillis();
                    }
                    selector.select(Math.min(timeout, 1000));                
                    long elapsed = System.currentTimeMillis() - idleSince;
                    if (elapsed>timeout){
                        idleSince = 0;
                        throw new IOException("OSPTCP: SocketAliveMsg RECV TIMEOUT ("+timeout/1000+")");
                    }
                }
            }else{
                idleSince = 0;
            }
            notifyListeners();
        }
        readBuffer.flip();
        // Here bytesRead counts decrypted bytes, whereas readPlain counts raw channel bytes.
        bytesRead+=readBuffer.limit();        
    }
    
    private void  fillBuffer(int len) throws IOException{
        if (null==engine){
            readPlain(len);
        }else{
            readSecure(len);
        }
    }
    
    /**
     * Copies len bytes from the internal buffer into the passed ByteBuffer,
     * reading more data from the channel when the internal buffer runs short.
     */
    public int readInto(final ByteBuffer buffer, int len) throws IOException {	
        // Returns len in every case. After a partial copy, fills supply the rest, one application
        // buffer at a time.
        int remaining = readBuffer.remaining();
        // Narrowing the limit makes put copy exactly len bytes; e.g. with 100 buffered and len 30,
        // only 30 move and 70 stay.
        if (remaining>=len){
            int oldlimit = readBuffer.limit();
            readBuffer.limit(len+readBuffer.position());
            buffer.put(readBuffer);
            readBuffer.limit(oldlimit);
            return len;
        }
        if (remaining>0){
            buffer.put(readBuffer);
            len -= remaining;
        }
        while (len>0){
            // Each refill asks for at most one application buffer; e.g. with len 10 and 3
            // buffered, 3 are copied first, then a fill for min(7, buffer size) supplies up to 7
            // more.
            fillBuffer(Math.min(len,getAppBufferSize()));
            int n = Math.min(len,readBuffer.remaining());
            int oldlimit = readBuffer.limit();
            readBuffer.limit(n+readBuffer.position());
            buffer.put(readBuffer);
            readBuffer.limit(oldlimit);
            len -= n;
            remaining += n;
        }
        return remaining;	
    }

    @Override
    public int read(final byte[] dest, int off, int len) throws IOException{
        // Returns len whenever it returns; missing bytes are waited for rather than surfacing as a
        // short read.
        int res=len;
        for(;len>0;){
            int remaining = readBuffer.remaining();
            if (remaining>=len){
                readBuffer.get(dest,off,len);
                return res;
            }
            if (remaining>0){
                readBuffer.get(dest,off,remaining);
                off+=remaining;
                len-=remaining;
            }
            fillBuffer(Math.min(len,getAppBufferSize()));           
        }
        return res;
    }
    
    @Override
    public void mark(int readlimit) {
    }
    
    @Override
    public void reset() throws IOException {
    }
    
    @Override
    public boolean markSupported() {
        return false;
    }    
   
    @Override
    public void close() throws IOException {
        // Only the private selector is closed; the SocketChannel stays open.
        selector.close();
    }
    
    public final long getTimeout() {
        return timeout;
    }
    
    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
}
