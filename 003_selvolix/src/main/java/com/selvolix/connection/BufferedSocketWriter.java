/*
 * Buffers outgoing messages for one socket and writes them from a dedicated flusher thread. Sender
 * threads append into the current DtBlock under this object's lock, and rotateDtBlock moves a full
 * block into the BlockQueue. Flusher drains the queue into its own list, copies the bytes (or
 * wraps them with the SSLEngine) into a direct sendBuffer, and writes to the channel, polling a
 * selector when the socket takes nothing. Written blocks go back to the queue for reuse.
 * drainQueue also emits an alive message after idle periods once an alive timeout is set.
 */
package com.selvolix.connection;

import com.selvolix.connection.protocol.TimeoutNotice;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.net.Proactor;
import com.selvolix.utils.SslUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public final class BufferedSocketWriter {

    private final Proactor proactor;
    private final SocketChannel socket; 
    private final MkvConnection conn;
    
    /**
     * From the QoS dtblocking setting. When true, sendRaw and sendRawBlock leave writing to the
     * flusher thread, and sendPacket requests a flush only after a rotation.
     */
    private final boolean blocking;
    private final int blockSize;
    private final int dtBlockSize;
    private final BlockQueue queue;
    private final DtBlock dtBlock;
    
    /**
     * Holds bytes ready for socket.write and stays in read mode between calls.
     */
    private final ByteBuffer sendBuffer;
    private final Flusher flusher;
    private final MkvLog logFile;
    /**
     * 0 disables tracing.
     */
    private final int traceLevel;
        
    private boolean closed=false;
    // SSL stuff
    private final SSLEngine sslEngine;  //null for insecure channels
    private final int tcpBufferSize;

    /**
     * Start of the current idle timing, or 0 when none is running.
     */
    private long lastAliveSent;
    /**
     * Idle milliseconds before an alive message is queued; 0 disables alive messages.
     */
    private long aliveTimeout;

	/**
	 * When dtsyncsend is 1, flushNow asks the calling thread to write directly instead of only
	 * waking the flusher.
	 */
	private final boolean syncSend;	
	
    public BufferedSocketWriter(Mkv mkv,MkvConnection conn, Proactor proactor, SocketChannel channel ,MkvConnectionQoS qos, SSLEngine sslEngine) throws IOException
    {
        this.sslEngine=sslEngine;
        this.proactor = proactor;
        socket=channel;
        this.conn = conn;
        blocking=qos.isDtblocking();
        blockSize=Math.min(qos.getTcp_buffer(), qos.getDtblocksize());
        dtBlockSize=qos.getDtblocksize();
        logFile = mkv.getLogManager().getLogFile("PSH");

        this.syncSend = mkv.getProperties().getIntProperty("dtsyncsend") == 1;
        
        // A negative TRACE_DT applies its absolute value to registration connections only; all
        // other connections trace nothing.
        int dtlevel=mkv.getProperties().getIntProperty("TRACE_DT");
        if(dtlevel<0)
        {
            if(conn.isRegistration())
                dtlevel=-dtlevel;
            else
                dtlevel=0;
        }
        
        if(logFile==null)
            dtlevel=0;
        traceLevel=dtlevel;
        queue=new BlockQueue(qos);
        dtBlock=new DtBlock(blockSize);
        tcpBufferSize=qos.getTcp_buffer();
        int bufferCapacity=tcpBufferSize;
        // With SSL the buffer gets one extra SSL packet of room beyond tcpBufferSize, the limit
        // wrapBlocks counts against, so a wrap started below that limit has space for its output.
        if(sslEngine!=null)
            bufferCapacity+=sslEngine.getSession().getPacketBufferSize();
        sendBuffer=ByteBuffer.allocateDirect(bufferCapacity);
        // clear then flip leaves position and limit at 0, so the buffer starts empty in read mode
        // and fillBuffer sees the whole capacity as free.
        sendBuffer.clear();
        sendBuffer.flip();
        
        int dtflushrate=mkv.getProperties().getIntProperty("dtflushtime");
        flusher=new Flusher(mkv, dtflushrate);
        // The flusher thread starts here and runs for the writer's lifetime.
        Thread flusherThread=mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, flusher);
        flusherThread.setName("SocketFlusher("+conn.getId()+")");
        flusherThread.start();
        
    }

    public BufferedSocketWriter(Mkv mkv,MkvConnection conn, Proactor proactor, SocketChannel channel ,MkvConnectionQoS qos) throws IOException
    {
            this(mkv,conn,proactor,channel,qos, null);
    }

    boolean isTraceEnabled(int level)
    {
            // A call at level is traced when tracing is on and level is at least traceLevel. With
            // traceLevel 1, both level-1 and level-5 calls log; with 5, only level-5 calls do.
            return traceLevel!=0 && level>=traceLevel;
    }
    
    public double getSentBytes() {
        return queue.getSentBytes();
    }
    
    /*
     * Returns true if there are too many pending bytes to process
     * new data for the current connection
     */
    public final boolean isQueueFull()
    {
        return queue.isFull();
    }
    
    public final int getPendingBytes()
    {
        return queue.getQueuedBytes();
    }
    
    public final void setQueueSize(int newsize)
    {
        queue.setMaxQueueSize(newsize);
    }
    
    public final int getFreeBlockCount()
    {
        return queue.getFreeBlockCount();
    }
    
    public final int getMaxQueueSize()
    {
        return queue.getMaxQueueSizeValue();
    }

    public void rotateDtBlock(int len) throws IOException {
        if(isTraceEnabled(1))
            logFile.add("OSP::DTBlock {" + dtBlock.getPosition() + ","
                    + dtBlock.getPayloadBytes() + "," + dtBlock.getMsgCount() + "} -> "
                    + conn.getRemoteComponent() + " queue {"
                    + queue.getQueuedBytes() + "}");
        // Every caller shown holds this object's lock around this call. len is the minimum size of
        // the replacement buffer.
        queue.rotate(dtBlock,len);
    }
    
    /**
     * Send a raw message (which must not contain the message header)
     *
     */
    public final void sendRaw(byte[] data, int off, int len) throws IOException
    {
        synchronized(this) 
        {
            if(closed)
                throw new EOFException();
            // If the current block lacks room, it is queued and the append retried once in a fresh
            // buffer; a second failure means the data cannot fit in a block.
            if(!dtBlock.tryAppendRaw(data,off,len))
            {
                rotateDtBlock(data.length);
                if(!dtBlock.tryAppendRaw(data,off,len))
                    throw new EOFException("Message too long");
            }
            if(isTraceEnabled(1))
                logFile.add("OSP::RawPacket {" + len + "} -> " 
                        + conn.getRemoteComponent());
        }
       // In non-blocking mode every raw message is followed by a flush request.
       if(!blocking)
            flushNow();
    }
    
    /**
     * Send a raw block (which must not contain the message header)
     *
     */
    public final void sendRawBlock(byte[] data, int off, int len) throws IOException
    {
        synchronized(this) 
        {
            if(closed)
                throw new EOFException();
            // The raw block must fill a DtBlock by itself. Pending messages are rotated out first,
            // and the block is rotated right after, so it goes out as one unit.
            if(!dtBlock.isEmpty())
                rotateDtBlock(blockSize);
            if(!dtBlock.tryAppendRaw(data,off,len))
                throw new EOFException("Message too long");
            if(isTraceEnabled(1))
                logFile.add("OSP::RawBlock {" + len + "} -> " 
                        + conn.getRemoteComponent());
            rotateDtBlock(blockSize);
        }
       if(!blocking)
            flushNow();
    }

    /**
     * Send a message
     */
    public final void sendPacket(byte[] data, int off, int len) throws IOException
    {
        boolean notify=!blocking;
        if(closed)
            throw new EOFException();
        // 12 is the packet header DtBlock prepends, and 8 is the space DtBlock reserves at each
        // block's start for its counts. With a dtBlockSize of 65536, len can be at most 65516.
        if(len+12+8>dtBlockSize)
            throw new EOFException("Message too long");
        synchronized(this) 
        {
            if(!dtBlock.tryAppendPacket(data,off,len))
            {
                // A rotation requests a flush even in blocking mode.
                notify=true;
                // be sure to allocate enough space in the
                // new buffer to store the entire packet
                rotateDtBlock(len+12+8);
                if(!dtBlock.tryAppendPacket(data,off,len))
                    throw new EOFException("Message too long");
            }
            if(isTraceEnabled(1))
                logFile.add("OSP::Packet {" + (len+12) + "} -> " 
                        + conn.getRemoteComponent());
        }
        if(notify)
            flushNow();
    }

    public final synchronized void close() {
        // Later sends, flushes and drainQueue calls throw EOFException; the flusher thread ends
        // when its next drainQueue throws.
        closed=true;
    }
    
    public final void flush(boolean syncwrite) throws IOException
    {

        if(closed)
            throw new EOFException();
        if(flusher!=null)
            flusher.flush(syncwrite);
    }
    
    public final void flushNow() throws IOException {
        flush(syncSend);
    }
    
    /**
     * Move the contents of send queue to a list; when idle longer than
     * the alive timeout, queue a socket alive message instead
     */
    public final synchronized void drainQueue(ArrayList out) throws IOException {
        if(closed)
            throw new EOFException();
        
        // A partly filled block is rotated so its messages go out now instead of waiting for the
        // block to fill.
        if(!dtBlock.isEmpty())
        	rotateDtBlock(blockSize);
        
        // Taking data resets the idle timer. With nothing to send, the first idle call starts the
        // timer, and a later call past aliveTimeout queues one TimeoutNotice and restarts it. With
        // aliveTimeout 5000, the message goes out on the first drain more than 5 s after idle
        // began.
        if(!queue.isEmpty()) {
        	queue.takePending(out);
        	lastAliveSent=0;
        } else if(aliveTimeout!=0 && dtBlock.isEmpty() && queue.isEmpty()) {
        	long now=System.currentTimeMillis();
        	if(lastAliveSent==0)
        		lastAliveSent=now;
        	else if((now-lastAliveSent)>aliveTimeout) {
                if(isTraceEnabled(5))
                    logFile.add("OSPTCP::SocketAliveMsg -> " + conn.getRemoteComponent());
            	
            	ByteArrayOutputStream baout=new ByteArrayOutputStream(512);
            	MessageOutputStream aout=new MessageOutputStream(baout);
            	aout.write(new TimeoutNotice(100));
            	// The first 8 serialized bytes are the frame header from writeMessageHeader; they
            	// are dropped because DtBlock writes its own 8-byte block header.
            	sendRawBlock(baout.toByteArray(),8,baout.size()-8);
            	queue.takePending(out);
            	lastAliveSent=now;
        	}         	
        } else
        	lastAliveSent=0;
    }
    
    /**
     * Accumulate all currently queued blocks into blocks
     */
    private final void collectBlocks(ArrayList list) 
    {
        queue.takePending(list);
    }
    
    /**
     * Hand all written blocks back to the queue and clear the list
     */
    private final void recycleBlocks(ArrayList blocks) 
    {
        queue.recycle(blocks);
        blocks.clear();
    }
    
    /**
     * Remove the already sent blocks from the front of the list,
     * stopping at the first block that still has bytes to send,
     * then append the newly queued blocks.
     **/
    private final void releaseCompleted(ArrayList blocks) {
        queue.releaseCompleted(blocks);
    }

    /*
     * No SSL
     */
    private final void fillBuffer(ArrayList blocks) {
            int capacity=sendBuffer.capacity();
            // Free space is capacity minus unsent bytes. compact moves unsent bytes to the front
            // in write mode; when nothing is unsent, clear gives the same state.
            int available=capacity-sendBuffer.remaining();
            if(available<=0)
                    return;
            if(available!=capacity)
                    sendBuffer.compact();
            else
                    sendBuffer.clear();
            // Blocks are consumed in list order, and each block's position advances, so a block
            // split at the buffer's end continues on the next fill.
            for(int i=0;i<blocks.size() && available>0;i++) {
                    ByteBuffer tmp=(ByteBuffer)blocks.get(i);
                    int tmp_remaining=tmp.remaining();
                    if(tmp_remaining>0) {
                            int towrite=Math.min(tmp_remaining, available);
                            // Reads the backing array, which exists because blocks come from
                            // ByteBuffer.allocate in allocateBlock and DtBlock.
                            sendBuffer.put(tmp.array(), tmp.position(),towrite);
                            tmp.position(tmp.position()+towrite);
                            available-=towrite;
                    }
            }
            sendBuffer.flip();
    }
    
    /*
     * With SSL
     */
    private final void wrapBlocks(ArrayList blocks) throws Exception {
        // Counts against tcpBufferSize rather than the full capacity, leaving the extra packet
        // room for the last wrap.
        int capacity=tcpBufferSize;
        int available=capacity-sendBuffer.remaining();
        if(available<=0)
                return;
        sendBuffer.compact();
        for(int i=0;i<blocks.size() && available>0;i++) {
            ByteBuffer tmp=(ByteBuffer)blocks.get(i);
            if(tmp.remaining()>0) {
                synchronized(sslEngine) {
                    // One wrap may consume only part of tmp, so i-- repeats the same block until
                    // it is drained or space runs out.
                    SSLEngineResult wr=sslEngine.wrap(tmp, sendBuffer);
                    SslUtils.runDelegatedTasks(wr, sslEngine);
                    // stop wrapping while the engine needs to unwrap
                    if(wr.getHandshakeStatus()==SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
                            break;
                    // A closed engine that produced nothing can make no further progress.
                    if(wr.getStatus()==SSLEngineResult.Status.CLOSED && wr.bytesProduced()==0)
                            throw new EOFException("SSL engine outbound closed");
                    available-=wr.bytesProduced();
                    if(tmp.hasRemaining()){
                        i--;
                    }
                }
            }
        }
        sendBuffer.flip();
    }
    
    private final void fillOrWrap(ArrayList blocks) throws IOException {
        if(null==sslEngine)  
            fillBuffer(blocks);
        else
            try {
                wrapBlocks(blocks);
            } catch (Exception ex) {
                // Every wrap failure reaches callers as an IOException.
                throw new IOException(ex.getMessage(), ex);
            }
    }
    
    /**
     * Try to send blocks; return normal unless it would be blocking
     */
    private final boolean writeBlocks(ArrayList blocks) throws IOException 
    {
        // Blocks are filled in order, so when the last block is drained all data is already in
        // sendBuffer and no refill is needed.
        if(!blocks.isEmpty()) {
            ByteBuffer tmpbuf=(ByteBuffer)blocks.get(blocks.size()-1);
            if(tmpbuf.hasRemaining()) 
                    fillOrWrap(blocks);
        }
        // Writes and refills until the buffer is empty. A zero-byte write means the socket would
        // block and returns false so callers poll the selector. The result is true only when
        // sendBuffer and every block are drained.
        while(sendBuffer.hasRemaining()) {
            long res=socket.write(sendBuffer);
            if(res<0)
                    // Normal dead socket, handled by Flusher.run()
                    throw new EOFException();
            if(res==0)
                    return false;
            if(isTraceEnabled(1))
                    logFile.add("TCP::write {"+res+","+sendBuffer.remaining()+"} -> "+conn.getRemoteComponent());
            if(!blocks.isEmpty()) {
                ByteBuffer tmpbuf=(ByteBuffer)blocks.get(blocks.size()-1);
                if(tmpbuf.hasRemaining()) 
                        fillOrWrap(blocks);
            }
        }
        return !sendBuffer.hasRemaining()
                && (blocks.isEmpty() || !((ByteBuffer)blocks.get(blocks.size()-1)).hasRemaining());
    }
    
    /**
     * Runs the write loop on its own thread and coordinates with senders through lock. flushing
     * marks a synchronous write by a sender. syncAllowed is true while run is idle in awaitFlush,
     * so senders write directly only then. Because awaitFlush keeps waiting while flushing is set,
     * run and a synchronous flush never use blocks at once.
     */
    class Flusher implements Runnable {
        private Object lock=new Object();
        private Selector selector;
        private int interval;
            
        private boolean syncAllowed=true;
        private boolean flushPending=false;
        private boolean flushing=false;
        private boolean waiting=false;
        /**
         * Blocks taken from the queue and not yet fully written.
         */
        private ArrayList blocks=new ArrayList();
        
        Flusher(Mkv mkv,int interval) throws IOException
        {
            this.interval=interval;
            selector=Selector.open();
            socket.register(selector,SelectionKey.OP_WRITE);
        }

        /**
         * Called with lock held. Clearing flushPending makes the next awaitFlush skip its wait;
         * notify is sent only when the thread can be waiting.
         */
        private void signalFlusher() throws IOException {
            flushPending=false;
            if(syncAllowed)
                lock.notify();
        }
        
        public void flushAll() throws IOException {
            flush(false);
        }
        
        public void flush(boolean syncwrite) throws IOException {
            synchronized(this.lock) {
                // Another thread is already writing. Clearing flushPending makes that thread's
                // finally block wake the flusher afterwards, so this request's data is still
                // picked up.
                if(flushing) {
                    flushPending=false;
                    return;
                }
                // Without a synchronous request, or while the flusher thread is busy, the thread
                // is only woken.
                if(!syncAllowed || !syncwrite) {
                    signalFlusher();
                    return;
                }
                flushing=true;
            }
            try {
                // Synchronous path: the caller drains and writes on its own thread. Fully written
                // blocks are recycled; otherwise sent ones are released and the rest stay in
                // blocks for the flusher.
                drainQueue(blocks);
                if(writeBlocks(blocks) )
                    recycleBlocks(blocks);                
                else
                    releaseCompleted(blocks);
            } finally {
                synchronized(lock) {
                    flushing=false;
                    // Hands over to the flusher when data remains or another request arrived
                    // meanwhile.
                    if(!blocks.isEmpty() || !flushPending)
                        signalFlusher();
                }
            }            
        }
        
        void awaitFlush() {
            try {
                synchronized(lock) {
                    // if we have more data to send
                    // wait for the specified interval before
                    // send data
                    syncAllowed=true;
                    if(flushing || flushPending) {
                        do {
                            lock.wait(interval);
                        } while(flushing);
                    }
                    // flushPending is set on the way out; a signal before the next entry clears
                    // it, so that entry returns without waiting.
                    syncAllowed=false;
                    flushPending=true;
                }
            } catch(InterruptedException e) {}        
        }

        @Override
        public void run() {
            try {
                // When idle, waits for a request or the interval, then takes what is queued;
                // because drainQueue runs after every wait, the alive timeout is checked once per
                // pass. When busy, writes until the socket would block, polls for 2 ms, releases
                // finished blocks and picks up new ones, repeating until everything is written and
                // recycled.
                while(true) {
                if(blocks.isEmpty())
                    {
                        awaitFlush();
                        drainQueue(blocks);
                        continue;
                    }
                    
                    do {
                        while(!writeBlocks(blocks)) {
                            selector.select(2);
                            releaseCompleted(blocks);
                        }
                        recycleBlocks(blocks);
                        collectBlocks(blocks);
                    } while(!blocks.isEmpty());
                }
            } catch(EOFException eofe) {
                // writer closed or peer disconnected
            } catch(IOException ioe) {
                // Other I/O errors are logged and the socket is closed; in every case the writer
                // is then marked closed so further sends fail.
                if(logFile!=null)
                    logFile.add(100,"PSH::ERROR Output IO error Conn {"+conn.getId()+"}",ioe);
                try {
                    socket.close();
                } catch(IOException ioc) {
                }                
            } finally {
				close();
                try {
                    selector.close();
                } catch(IOException ioe) {
                }                
            }
        }
    }
    
	public boolean isSecure() {
		return sslEngine != null;
	}

	public String getProtocol2() {
		// Negotiated protocol name for SSL channels, empty for plain ones.
		return sslEngine != null ? sslEngine.getSession().getProtocol() : "";
	}
	
    public final int getDtBlockSize(){
        return dtBlockSize;
    }

	final long getAliveTimeout() {
		return aliveTimeout;
	}

	/**
	 * 0 disables alive messages.
	 */
	final void setAliveTimeout(long timeout) {
		this.aliveTimeout = timeout;
	}
}
