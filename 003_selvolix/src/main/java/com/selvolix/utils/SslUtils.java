package com.selvolix.utils;

import com.selvolix.mkv.MkvPlatform;
import com.selvolix.mkv.MkvProperties;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * SSL/TLS helpers of the connection layer: the engine, the handshake over a socket channel and
 * the tasks an engine delegates.
 */
public final class SslUtils {

	private SslUtils() {
	}

	/**
	 * Returns a client engine of the JVM's default SSL context, whose key and trust stores are
	 * the ones named by the javax.net.ssl system properties.
	 */
	public static SSLEngine createClientEngine(MkvPlatform platform, MkvProperties properties)
			throws NoSuchAlgorithmException {
		SSLEngine engine = SSLContext.getDefault().createSSLEngine();
		engine.setUseClientMode(true);
		return engine;
	}

	public static void performClientHandshake(SocketChannel channel, SSLEngine engine) throws IOException {
		engine.setUseClientMode(true);
		handshake(channel, engine);
	}

	public static void performServerHandshake(SocketChannel channel, SSLEngine engine) throws IOException {
		engine.setUseClientMode(false);
		handshake(channel, engine);
	}

	/**
	 * Runs, in the calling thread, the tasks the engine delegated for the given result.
	 */
	public static void runDelegatedTasks(SSLEngineResult result, SSLEngine engine) {
		if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
			Runnable task;
			while ((task = engine.getDelegatedTask()) != null)
				task.run();
		}
	}

	/**
	 * Drives the handshake to its end; the channel may be non-blocking, so reads and writes that
	 * move nothing are retried after a short pause.
	 */
	private static void handshake(SocketChannel channel, SSLEngine engine) throws IOException {
		ByteBuffer empty = ByteBuffer.allocate(0);
		ByteBuffer netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		ByteBuffer netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		ByteBuffer appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		engine.beginHandshake();
		HandshakeStatus hs = engine.getHandshakeStatus();
		while (hs != HandshakeStatus.FINISHED && hs != HandshakeStatus.NOT_HANDSHAKING) {
			SSLEngineResult r;
			if (hs == HandshakeStatus.NEED_TASK) {
				Runnable task;
				while ((task = engine.getDelegatedTask()) != null)
					task.run();
				hs = engine.getHandshakeStatus();
				continue;
			} else if (hs == HandshakeStatus.NEED_WRAP) {
				netOut.clear();
				r = engine.wrap(empty, netOut);
				netOut.flip();
				while (netOut.hasRemaining())
					if (channel.write(netOut) == 0)
						pause();
			} else {
				netIn.flip();
				r = engine.unwrap(netIn, appIn);
				netIn.compact();
				if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					int n = channel.read(netIn);
					if (n < 0)
						throw new EOFException();
					if (n == 0)
						pause();
				}
			}
			if (r.getStatus() == SSLEngineResult.Status.CLOSED)
				throw new EOFException();
			hs = r.getHandshakeStatus();
		}
	}

	private static void pause() throws IOException {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
