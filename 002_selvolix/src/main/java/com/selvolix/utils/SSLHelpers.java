/*
 * Helpers that set up a client-side SSLEngine and drive its handshake over a SocketChannel.
 * getClientSSLEngine returns a client-mode engine limited to TLSv1 and to DHE-RSA AES CBC suites.
 * handShake repeatedly wraps, writes, reads and unwraps, and calls runDelegatedTasks after each
 * wrap and each unwrap.
 */
package com.selvolix.utils;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLSession;

/**
 * Utility methods for using SSLEngine. 
 */
public class SSLHelpers {

    /**
     * Runs every pending delegated task, but only when the result reports NEED_TASK; other
     * statuses return at once. Once the tasks are done, the engine must report neither NEED_TASK
     * nor NOT_HANDSHAKING, or IllegalStateException is thrown.
     */
    public static void runDelegatedTasks(SSLEngineResult result, SSLEngine engine) 
        throws IllegalStateException {

        if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
            Runnable runnable;
            while ((runnable=engine.getDelegatedTask()) != null) {
                runnable.run();
            }
            HandshakeStatus hsStatus = engine.getHandshakeStatus();
            if (hsStatus == HandshakeStatus.NEED_TASK) {
                throw new IllegalStateException(
                    "Handshake shouldn't need additional tasks.");
            }
            if (hsStatus == HandshakeStatus.NOT_HANDSHAKING) {
                throw new IllegalStateException(
                    "No handshake in progress.");
            }
        }
    }

    public static SSLEngine getClientSSLEngine() throws Exception {		
        SSLContext sslCtx = SSLContext.getInstance("TLSv1");
        // Null arguments make the context use the default key managers, trust managers and random
        // source.
        sslCtx.init(null, null, null);        
        SSLEngine clientEngine = sslCtx.createSSLEngine();

        // The AES-256 suite is offered only if the engine supports it. setEnabledCipherSuites
        // rejects names the engine does not support.
        boolean hasAES256 = false;
        String scs[] = clientEngine.getSupportedCipherSuites();
        for (int i=0; i < scs.length; ++i) {
            if (scs[i].equals("TLS_DHE_RSA_WITH_AES_256_CBC_SHA")) {
                hasAES256 = true;
                break;
            }
        }

        String newcipher[];

        if (hasAES256) {
            newcipher = new String[] {
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",  /*AES_256 + TLS_1.0*/
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",  /*AES_128 + TLS_1.0*/
            };
        }
        else {
            newcipher = new String[] {
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",  /*AES_128 + TLS_1.0*/
            };
        }		

        // Client mode must be set before the handshake begins.
        clientEngine.setUseClientMode(true);
        clientEngine.setEnabledProtocols(new String[] {"TLSv1"});
        clientEngine.setEnabledCipherSuites(newcipher);

        return clientEngine;
    }

    public static void handShake(SocketChannel sc, SSLEngine e) throws Exception {		
        /*
         * Just reuse the same buffers all the time, for simplicity.
         * They are allocated with the sizes required by the session.
         */
        SSLSession session = e.getSession();
        // Sizes come from the session, so each buffer can hold one full record.
        int appBufferMax = session.getApplicationBufferSize();
        int netBufferMax = session.getPacketBufferSize();

        ByteBuffer netIn = ByteBuffer.allocate(netBufferMax);
        ByteBuffer netOut = ByteBuffer.allocate(netBufferMax);
        ByteBuffer appIn = ByteBuffer.allocate(appBufferMax);
        ByteBuffer appOut = ByteBuffer.allocate(appBufferMax);

        SSLEngineResult wr,rr;

        do {
            // appOut stays empty, so wrap produces only handshake data.
            wr = e.wrap(appOut, netOut);
            runDelegatedTasks(wr, e);
            // flip readies netOut for the channel write; compact afterwards keeps any unsent bytes
            // for the next pass.
            netOut.flip();

            if (sc.write(netOut) < 0) {
                throw new EOFException("Write failure on socket channel.");
            }

            netOut.compact();

            // Only -1 (end of stream) is fatal; a read of zero bytes just leads to another unwrap
            // attempt.
            if (sc.read(netIn) < 0) {
                throw new EOFException("Read failure on socket channel.");
            }

            netIn.flip();
            rr = e.unwrap(netIn, appIn);

            netIn.compact();

            runDelegatedTasks(rr,e);

            // Only unwrap's status ends the loop. A FINISHED reported by wrap does not end it.
            if (rr.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
                throw new IllegalStateException("No handshake in progress.");
            }
        } while (rr.getHandshakeStatus() != HandshakeStatus.FINISHED);
    }
}
