/*
 * Runs Robot Framework suites as child JVMs that share one server process and one peer run. The
 * static fields port, server and peer are set once in startServerAndPeer before any test. Each
 * test then passes port to its suite as the CSPORT variable. The setup order matters: pick a free
 * port, start stubs/PlatformServer.java, wait until it accepts connections, then start the peer
 * suite. Teardown runs stop.robot, waits for the peer and then destroys the server.
 */
package com.selvolix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the Robot Framework suites of src/test/robot the way a user runs them: the platform server
 * stand-in, a peer component in a second Robot run, then each suite, all against the program's
 * classes and dependency jars.
 */
class RobotSuitesTest {

	/**
	 * Children run on the same Java executable as this JVM; "java" from the PATH is used only when
	 * the process info has no command.
	 */
	static final String JAVA = ProcessHandle.current().info().command().orElse("java");
	static final String CLASSPATH = new File("target/classes").getAbsolutePath() + File.pathSeparator
			+ new File("target/lib").getAbsolutePath() + File.separator + "*";
	static int port;
	static Process server;
	static Process peer;

	@BeforeAll
	static void startServerAndPeer() throws Exception {
		// Binding port 0 makes the OS pick a free port; the socket is closed so the server process
		// can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(JAVA, "stubs/PlatformServer.java", String.valueOf(port), "stubs/entitlements.txt")
				.redirectErrorStream(true).redirectOutput(log("stand-in")).start();
		// Tries a connection every 100 ms, at most 200 times (about 20 seconds). If no attempt
		// succeeds, setup continues anyway.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// The peer run is not awaited here; it keeps running until stop() finishes it.
		peer = robot("peer/peer.robot").start();
	}

	@AfterAll
	static void stop() throws Exception {
		// The peer shutdown sits in try so the server is destroyed even when one of its assertions
		// fails.
		try {
			if (peer != null) {
				finish(robot("peer/stop.robot").start(), "peer/stop.robot");
				finish(peer, "peer/peer.robot");
			}
		} finally {
			if (server != null) {
				server.destroy();
			}
		}
	}

	@Test
	void ionBotLibrary() throws Exception {
		run("ionbotlibrary.robot");
	}

	@Test
	void tprmRobotInterface() throws Exception {
		run("tprm.robot");
	}

	@Test
	void ionTesterBot() throws Exception {
		run("iontesterbot.robot");
	}

	static void run(String suite) throws Exception {
		finish(robot(suite).start(), suite);
	}

	/** Robot's exit code is the number of failed tests. */
	static void finish(Process p, String suite) throws Exception {
		// A run still going after five minutes is killed and then awaited, so exitValue() below
		// always has a value to return.
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly().waitFor();
		}
		assertEquals(0, p.exitValue(), suite + ": see target/robot/" + name(suite) + "/output.log");
	}

	static ProcessBuilder robot(String suite) throws IOException {
		// Each suite gets its own directory, which serves as both its working directory and its
		// output directory.
		File dir = new File("target/robot/" + name(suite)).getAbsoluteFile();
		dir.mkdirs();
		List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", CLASSPATH,
				"org.robotframework.RobotFramework", "--outputdir", dir.getPath(), "--variable", "CSPORT:" + port,
				new File("src/test/robot/" + suite).getAbsolutePath()));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "output.log"));
	}

	static String name(String suite) {
		// For example, "peer/stop.robot" becomes "peer-stop".
		return suite.replace(".robot", "").replace('/', '-');
	}

	static File log(String name) {
		File dir = new File("target/robot");
		dir.mkdirs();
		return new File(dir, name + ".log");
	}
}
