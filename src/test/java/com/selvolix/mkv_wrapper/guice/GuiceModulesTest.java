/*
 * Starts stubs/PlatformServer.java on a free port in a child JVM, waits until it accepts
 * connections and starts the engine against it. It waits for REGISTER_IDLE before building the
 * injector from the three modules. The checks then compare injected objects with the static
 * engine: the Mkv instance, its properties, the originator name, the log manager, the IMkv
 * singleton and the log threshold. Finally it stops the engine and reads its JMIX log file for a
 * line written through an injected logger.
 */
package com.selvolix.mkv_wrapper.guice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.selvolix.jmix.logging.ILogFactory;
import com.selvolix.jmix.logging.guice.JMIXLoggingModule;
import com.selvolix.jmix.logging.impl.ILogThresholdProperty;
import com.selvolix.jmix.logging.impl.LogLevel;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvComponent;
import com.selvolix.mkv.MkvLogManager;
import com.selvolix.mkv.MkvProperties;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.mkv_wrappers.IMkv;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The three Guice modules hosted by Guice itself, with the engine started against the platform
 * server stand-in: the injector hands out the started engine and the services the modules bind,
 * and a line logged through its logger lands in the engine's log.
 */
class GuiceModulesTest {

	@Test
	void injectorHandsOutStartedEngineAndServices() throws Exception {
		final int port = freePort();
		new File("target/guice").mkdirs();
		final Process server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"stubs/PlatformServer.java", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(new File("target/guice/stand-in.log")).start();
		try {
			// Waits up to 20 seconds, in 100 ms steps, until the server accepts a connection.
			for (int i = 0; i < 200; i++) {
				try (Socket s = new Socket("localhost", port)) {
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			final CountDownLatch idle = new CountDownLatch(1);
			final MkvQoS qos = new MkvQoS();
			qos.setArgs(new String[] { "-component", "GUICE", "-cshost", "localhost", "-csport", String.valueOf(port),
					"-listen", String.valueOf(freePort()), "-logsdir", "target/guice", "-dbdir", "target/guice/MkvDB" });
			qos.setPlatformListeners(new MkvPlatformListener[] { new MkvPlatformListener() {
				public void onMain(MkvPlatformEvent event) {
					if (event.intValue() == MkvPlatformEvent.REGISTER_IDLE_code)
						idle.countDown();
				}

				public void onComponent(MkvComponent component, boolean start) {
				}

				public void onConnect(String component, boolean start) {
				}
			} });
			Mkv.start(qos);
			assertTrue(idle.await(60, TimeUnit.SECONDS), "engine not registered with the stand-in");

			final Injector injector = Guice.createInjector(new MkvProviderModule(), new MkvWrapperModule(), new JMIXLoggingModule());
			assertSame(Mkv.getInstance(), injector.getInstance(Mkv.class));
			assertEquals("GUICE", injector.getInstance(MkvProperties.class).getComponentName());
			// The originator string bound with the MkvOriginator annotation equals the component
			// name from -component.
			assertEquals("GUICE", injector.getInstance(Key.get(String.class, MkvOriginator.class)));
			assertSame(Mkv.getInstance().getLogManager(), injector.getInstance(MkvLogManager.class));
			final IMkv mkv = injector.getInstance(IMkv.class);
			// Two lookups return the same IMkv object, so it is bound as one shared instance.
			assertSame(mkv, injector.getInstance(IMkv.class));
			assertTrue(mkv.isValid());
			// The threshold is LOW, which lets the low() line below through to the log.
			assertEquals(LogLevel.LOW, injector.getInstance(ILogThresholdProperty.class).getValue());

			injector.getInstance(ILogFactory.class).createLogger("GUICE").low().key("injected " + port).end();
			Mkv.stop(); // writes out the engine's logs
			// Takes the first file in target/guice/LOGS whose name starts with "JMIX". If there is
			// none, orElseThrow fails the test with NoSuchElementException.
			assertTrue(Files.readString(Files.list(Path.of("target/guice/LOGS")).filter(f -> f.getFileName().toString().startsWith("JMIX"))
					.findFirst().orElseThrow()).contains("GUICE injected " + port), "injected logger's line not in the engine's log");
		} finally {
			// Runs even when an assertion above fails, so the engine and the server process are
			// stopped on every path.
			Mkv.stop();
			server.destroy();
		}
	}

	/**
	 * Port 0 lets the OS choose; the port is released before being returned to the caller.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
