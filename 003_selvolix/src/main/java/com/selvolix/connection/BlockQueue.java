/*
 * Tracks one connection's outgoing data blocks. rotate queues filled blocks; takePending or
 * releaseCompleted hand them to the writer; recycle or releaseCompleted take them back and
 * subtract their limits from queuedBytes. Buffers of exactly blockCapacity bytes are kept in a
 * bounded free list so rotate can reuse them instead of allocating. queuedBytes counts bytes
 * queued but not yet given back and drives isFull, while sentBytes only grows. Every method that
 * changes state is synchronized on the queue, so sender and flusher threads share it through that
 * monitor.
 */
package com.selvolix.connection;

import com.selvolix.mkv.qos.MkvConnectionQoS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final class BlockQueue {
    
    /**
     * Reusable buffers, each of exactly blockCapacity bytes, never more than maxFreeBlocks of
     * them.
     */
    private final ArrayList freeBlocks=new ArrayList();
    /**
     * Flipped blocks, readable from position 0, kept in the order they were filled until the
     * writer takes them.
     */
    private final ArrayList pendingBlocks=new ArrayList();
    
    /**
     * Smaller of the TCP buffer and the block size from the QoS settings; every pooled buffer has
     * this capacity.
     */
    private final int blockCapacity;
    private int maxFreeBlocks;
    private int maxQueueSize;
    /**
     * Sum of the limits of blocks queued and not yet given back; volatile so isFull can read it
     * without the lock.
     */
    private volatile int queuedBytes;
    /**
     * Running total of bytes rotated into the queue, held as a double.
     */
    private double sentBytes;
    
    BlockQueue(MkvConnectionQoS qos)
    {
        blockCapacity=Math.min(qos.getTcp_buffer(), qos.getDtblocksize());
        setMaxQueueSize(qos.getMaxqueuesize());
    }

    public synchronized int getQueuedBytes()
    {
        return queuedBytes;
    }
        
    public final synchronized void setMaxQueueSize(int newsize)
    {
        maxQueueSize=newsize;
            // The pool holds enough blocks for a full queue, rounding up: a 100000-byte limit with
            // 32768-byte blocks gives 3 + 1 = 4.
            maxFreeBlocks=(newsize/blockCapacity)+(newsize%blockCapacity!=0? 1:0);
    }
    
    public final int getMaxQueueSizeValue()
    {
        return maxQueueSize;
    }
    
    public final int getFreeBlockCount()
    {
        return freeBlocks.size();
    }
    
    /*
     * Returns true if there are too many pending bytes to process
     * new data for the current connection
     */
    boolean isFull()
    {
        // Strictly greater, so a queue holding exactly maxQueueSize bytes still accepts data.
        return queuedBytes>maxQueueSize;
    }

    synchronized boolean isEmpty()
    {
        return pendingBlocks.size()<=0;
    }

    synchronized double getSentBytes() {
        return sentBytes;
    }
    
    /**
     * Move the contents of send queue to a list
     */
    synchronized void takePending(ArrayList out) {
        int len=pendingBlocks.size();
        for(int i=0;i<len;i++)
            out.add(pendingBlocks.get(i));
        pendingBlocks.clear();
    }
    
    synchronized void recycle(ArrayList blocks) 
    {
        // Every block's limit is subtracted first; then only blocks of the standard capacity are
        // pooled while room remains, and the rest are left to the garbage collector.
        for(int i=blocks.size()-1;i>=0;i--) {
             ByteBuffer block=(ByteBuffer) blocks.get(i);
             queuedBytes-=block.limit();
        }
        int len=blocks.size();
        for(int i=0;i<len;i++)
        {
                if(freeBlocks.size()<maxFreeBlocks
                                && ((ByteBuffer)blocks.get(i)).capacity()==blockCapacity)
                        freeBlocks.add(blocks.get(i));
        }
    }

    synchronized void releaseCompleted(ArrayList blocks) {
        // Only fully written blocks at the head are released. The first block with bytes left
        // stops the scan, so partly sent data keeps its order.
        while(!blocks.isEmpty()) {
                ByteBuffer block=(ByteBuffer)blocks.get(0);
                if(block.hasRemaining())
                        break;
                blocks.remove(0);
                queuedBytes-=block.limit();
                if(freeBlocks.size()<maxFreeBlocks
                                && block.capacity()==blockCapacity)
                        freeBlocks.add(block);
        }
        // Newly queued blocks are then appended behind the unsent ones.
        int len=pendingBlocks.size();
        for(int i=0;i<len;i++)
            blocks.add(pendingBlocks.get(i));
        pendingBlocks.clear();
    }
    
    private synchronized ByteBuffer allocateBlock(int minSize) throws IOException
    {
        ByteBuffer res=null;
        // A request larger than blockCapacity always gets a fresh buffer of minSize; otherwise the
        // most recently freed block is reused.
        if(minSize<=blockCapacity && !freeBlocks.isEmpty())
                res=(ByteBuffer) freeBlocks.remove(freeBlocks.size() - 1);
        if(res==null) {
                try {
                    res=ByteBuffer.allocate(Math.max(blockCapacity, minSize));
                } catch (OutOfMemoryError oom) {
                    // drop the pending blocks so the GC can reclaim them,
                    // then report the failure
                    for(int i=pendingBlocks.size()-1;i>=0;i--)
                        queuedBytes-=((ByteBuffer)pendingBlocks.get(i)).limit();
                    pendingBlocks.clear();
                    System.gc();
                    throw new IOException("Connection queue full");
                }
        }
        return res;
    }
    
    synchronized void rotate(DtBlock dtblock,int minSpace) throws IOException
    {
        ByteBuffer newblock=allocateBlock(minSpace);
        // A block with messages is flipped so its limit marks the written bytes, then queued and
        // counted; an empty block is cleared and pooled or dropped.
        if(dtblock.getMsgCount()>0) {
            ByteBuffer block=dtblock.swapBuffer(newblock);
            block.flip();
            pendingBlocks.add(block);
            queuedBytes+=block.limit();
            sentBytes+=block.limit();
        } else {
            ByteBuffer block=dtblock.swapBuffer(newblock);
            block.clear();
            if(freeBlocks.size()<maxFreeBlocks
                            && block.capacity()==blockCapacity)
                    freeBlocks.add(block);

       } 
    }
}
