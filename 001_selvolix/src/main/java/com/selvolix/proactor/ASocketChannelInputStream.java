/*
 * Presents a SocketChannel as a blocking InputStream: bytes are served from an internal buffer,
 * and each refill waits on a Selector until enough data arrives, optionally decrypting it through
 * an SSLEngine. Reads return only once the full requested count is delivered; a closed peer raises
 * EOFException and, with a positive timeout, a run of empty reads longer than it raises
 * IOException. fillBuffer picks the plain or SSL path depending on whether setSSLEngine has been
 * called, and setSSLEngine, allowed once, replaces both buffers. totalRead accumulates across
 * fills and is exposed by getByteIn.
 */
package com.selvolix.proactor;

import com.selvolix.utils.SSLHelpers;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

public class ASocketChannelInputStream extends InputStream {

    private final Selector readerSelector;
    private final SocketChannel socket;
    /**
     * buf holds bytes ready for the caller and is kept in read mode between calls; buf_d is the
     * write-mode staging area the socket reads into, holding raw bytes, or still-encrypted records
     * once an SSLEngine is set.
     */
    private ByteBuffer buf, buf_d;
    private final SelectionKey selectionKey;
    /**
     * Counts raw socket bytes in plain mode but decrypted bytes in SSL mode, as the two fill
     * methods add them.
     */
    private double totalRead;
    /**
     * Milliseconds; zero or less means a fill waits for data without limit.
     */
    private long timeout;
    private SSLEngine sslEngine = null;
    /**
     * Capacity of each plain-mode buffer; it also caps how many bytes a single fill is asked for.
     */
    private final int size;
    private long empty_since; // last time we got an empty read

    public void setSSLEngine(SSLEngine sslEngine) throws IOException {
        if (sslEngine == null) {
            throw new NullPointerException();
        }

        // Only one engine per stream: a second call fails instead of swapping engines mid-stream.
        if (this.sslEngine != null) {
            throw new IOException("SSLEngine already set");
        }

        this.sslEngine = sslEngine;

        SSLSession sslSession = sslEngine.getSession();

        // Sized to hold a whole unwrapped record on top of size, since one unwrap may produce up
        // to the application buffer size. Replacing buf drops any bytes still buffered from head
        // or earlier plain reads.
        this.buf = ByteBuffer.allocate(this.size
                + sslSession.getApplicationBufferSize());

        // Create byte buffers to use for holding encrypted data.
        this.buf_d = ByteBuffer.allocateDirect(this.size
                + sslSession.getPacketBufferSize());

        this.buf_d.clear();

        // A new buffer flipped has limit 0, so it starts empty in read mode and the first read
        // triggers a fill.
        this.buf.flip();
    }

    public ASocketChannelInputStream(SocketChannel sc, byte[] head, int size, long timeout) throws IOException {
        this.readerSelector = Selector.open();

        this.socket = sc;
        this.timeout = timeout;
        this.size = size;

        // register requires sc to be in non-blocking mode; the key lets fills wait on the selector
        // when a read returns 0 instead of looping on the socket.
        this.selectionKey = sc.register(this.readerSelector, SelectionKey.OP_READ);

        this.buf = ByteBuffer.allocate(size);

        //in non ssl channel get directly from socket
        this.buf_d = ByteBuffer.allocateDirect(size);

        // Bytes already taken off the connection go first so the caller sees them before anything
        // read from the socket; head must fit in size bytes or put throws BufferOverflowException.
        if (null != head) {
            this.buf.put(head);
        }

        // Flip switches buf to read mode with limit head.length, or 0 without head.
        this.buf.flip();

        this.readerSelector.wakeup();
    }

    public double getByteIn() {
        return this.totalRead;
    }

    @Override
    public int read() throws IOException {
        // Never returns -1: when nothing is buffered, the array read blocks until one byte arrives
        // or throws EOFException or IOException.
        if (this.buf.remaining() >= 1) {
            return this.buf.get() & 0XFF;
        } else {
            byte[] bbuf = new byte[1];
            this.read(bbuf, 0, 1);
            return (bbuf[0] & 0XFF);
        }
    }

    private void _fillBuffer(int len) throws IOException {
        // Both read methods drain buf before filling, so clearing it loses no bytes.
        this.buf.clear();
        this.buf_d.clear();

        // One read before the loop picks up whatever is already available; the loop then reads
        // until at least len bytes sit in buf_d, and may overshoot up to buf_d's capacity, leaving
        // the surplus buffered for the next call.
        int n = socket.read(this.buf_d);
        if (n > 0) {
            totalRead += n;
        }

        while (buf_d.position() < len) {
            n = socket.read(this.buf_d);
            if (n > 0) {
                totalRead += n;
            }

            if (n < 0) {
                //socket closed
                throw new EOFException();
            } else if (n == 0) {
                // With no timeout the loop waits in selector rounds of up to 1 s, indefinitely.
                if (this.timeout <= 0) {
                    // BLOCKING
                    readerSelector.select(1000L);
                } else {
                    // empty_since marks the start of the current run of empty reads and any read
                    // with data resets it, so the timeout measures idle time, not total time.
                    // Example: timeout 3000 ms and reads keep returning 0 from t=0; after the
                    // round in which elapsed passes 3000 the stream throws with "(3)" in the
                    // message.
                    if (empty_since == 0L) {
                        empty_since = System.currentTimeMillis();
                    }
                    //check assigned timeout
                    readerSelector.select(Math.min(this.timeout, 1000L));
                    long elapsed = System.currentTimeMillis() - empty_since;
                    if (elapsed > this.timeout) {
                        empty_since = 0L;
                        throw new IOException("OSPTCP: SocketAliveMsg RECV TIMEOUT ("
                                + (this.timeout / 1000L) + ")");
                    }
                }
            } else {
                empty_since = 0L;
            }
        }

        // Moves the raw bytes into buf and flips it, so buf's limit equals the number of bytes
        // fetched.
        this.buf_d.flip();
        this.buf.put(this.buf_d);
        this.buf.flip();
    }

    private void _fillBuffer_ssl(int len) throws IOException {
        // buf_d is not cleared here because encrypted bytes kept by compact belong to the next
        // record and must survive between fills.
        this.buf.clear();

        while (this.buf.position() < len) {
            //take sslEngine lock
            synchronized (this.sslEngine) {
                // Start SSL unwrap messages from the network
                this.buf_d.flip();
                // unwrap decrypts from buf_d into buf; the flip before and compact after switch
                // buf_d to read mode and back, keeping any partial record at the front.
                SSLEngineResult rr = this.sslEngine.unwrap(this.buf_d, this.buf);
                this.buf_d.compact();

                //run delegated tasks
                SSLHelpers.runDelegatedTasks(rr, this.sslEngine);

                // If the engine consumed input, unwrap is tried again before touching the socket,
                // since buf_d may hold further complete records.
                if (0 != rr.bytesConsumed()) {
                    //sslEngine potentially ready --> try parse for msg
                    continue;
                }
            }
            //try to retrieve additional data from socket
            int n = socket.read(this.buf_d);

            // The same end-of-stream and timeout rules as the plain fill apply.
            if (n < 0) {
                //socket closed
                throw new EOFException();
            } else if (n == 0) {
                if (this.timeout <= 0) {
                    // BLOCKING
                    readerSelector.select(1000L);
                } else {
                    if (empty_since == 0L) {
                        empty_since = System.currentTimeMillis();
                    }
                    //check assigned timeout
                    readerSelector.select(Math.min(this.timeout, 1000L));
                    long elapsed = System.currentTimeMillis() - empty_since;
                    if (elapsed > this.timeout) {
                        empty_since = 0L;
                        throw new IOException("OSPTCP: SocketAliveMsg RECV TIMEOUT ("
                                + (this.timeout / 1000L) + ")");
                    }
                }
            } else {
                empty_since = 0L;
            }
        }

        this.buf.flip();
        // Counts the plaintext produced by this fill, not the encrypted bytes read.
        this.totalRead += this.buf.limit();
    }

    private void fillBuffer(int len) throws IOException {
        // The path is chosen per fill, so setting an engine switches every later fill to SSL.
        if ( null == this.sslEngine) {
            this._fillBuffer( len );
        } else {
            this._fillBuffer_ssl( len );
        }
    }

    /**
     * Copies exactly len bytes into b and returns len. Buffered bytes go first; the shortfall
     * comes from as many fills as it needs.
     */
    public int read(ByteBuffer b, int len) throws IOException {
        int remaining = buf.remaining();

        if (remaining >= len) {
            int oldlimit = buf.limit();
            // Narrowing limit makes put copy exactly len bytes; restoring it keeps the rest of buf
            // readable. b must have len bytes free or put throws BufferOverflowException.
            this.buf.limit(len + buf.position());
            b.put(this.buf);
            this.buf.limit(oldlimit);
            return len;
        } else {
            if (remaining > 0) {
                b.put(buf);
                len -= remaining;
            }

            while (len > 0) {
                // Asking for at most size bytes keeps the request within buf_d's plain-mode
                // capacity, which a larger request could never reach.
                this.fillBuffer(Math.min(len, this.size));

                // A fill may bring more than len, so only len is copied and the surplus stays
                // buffered.
                int n = Math.min(len, this.buf.remaining());
                int oldlimit = this.buf.limit();
                this.buf.limit(n + this.buf.position());
                b.put(this.buf);
                this.buf.limit(oldlimit);
                len -= n;
                remaining += n;
            }
            // remaining counts every byte copied. Example: 10 requested, 4 buffered, 6 filled;
            // this returns 10.
            return remaining;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns len on every normal exit, since the method either fills the whole range or
        // throws; len 0 returns 0 at once.
        int res = len;

        // Each pass drains buf, then refills at most size bytes, so requests larger than the
        // buffer take several fills.
        while (len > 0) {
            //prevent not needed readings
            int remaining = this.buf.remaining();

            if (remaining >= len) {
                this.buf.get(b, off, len);
                return res;
            } else if (remaining > 0) {
                //got buffered data
                buf.get(b, off, remaining);
                // Advances off past the copied bytes so the next pass writes after them.
                off += remaining;
                len -= remaining;
            }

            //get more data
            this.fillBuffer(Math.min(len, this.size));
        }

        return res;
    }

    /**
     * markSupported is false, so mark and reset do nothing.
     */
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
        // Closing the selector cancels this stream's key; the socket channel itself stays open.
        this.readerSelector.close();
    }

    public final long getTimeout() {
        return timeout;
    }

    /**
     * The value is read at each empty-read check, so a new timeout applies from the next such
     * check.
     */
    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
