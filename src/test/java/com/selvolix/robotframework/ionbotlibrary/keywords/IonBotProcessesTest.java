/*
 * One IonBotRepository per test instance holds processes under names. A name cannot be run twice
 * while in use, but after termination it can be reused.
 */
package com.selvolix.robotframework.ionbotlibrary.keywords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * The OS process keywords: a registry of named processes, with the engine not started.
 */
class IonBotProcessesTest {

	final IonBotRepository bot = new IonBotRepository();

	@Test
	void namedProcessesRunAreReadAndEndOnlyOnce() throws Exception {
		// The script prints two lines, then exec replaces the shell with sleep, so the named
		// process stays alive for 30 seconds.
		String[] script = { "-c", "echo one; echo two; exec sleep 30" };
		bot.runProcess("p", "sh", ".", script);
		assertThrows(IllegalArgumentException.class, () -> bot.runProcess("p", "sh", ".", script));
		// The first two output lines are joined with no separator.
		assertEquals("onetwo", bot.getProcessOutput("p", 2));
		bot.processStillRunning("p");
		assertThrows(TimeoutException.class, () -> bot.waitProcessTermination("p", "200ms"));
		bot.killProcess("p");
		bot.waitProcessTermination("p", "5 s");
		assertThrows(IllegalStateException.class, () -> bot.processStillRunning("p"));

		bot.runProcess("p", "sh", ".", new String[] { "-c", "exit 0" });
		bot.waitProcessTermination("p", "5s");
		assertThrows(IllegalArgumentException.class, () -> bot.processStillRunning("unknown"));
		assertThrows(RuntimeException.class, () -> bot.runProcess("q", "sh", "no-such-dir", script));
		assertThrows(IllegalArgumentException.class, () -> bot.killProcess("q"));
		// Whole numbers with "ms" or "s", with or without a space, are accepted; "1.5s" is
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> bot.waitProcessTermination("p", "1.5s"));
		bot.killProcess("p");
	}

	@Test
	void processWritingMoreThanAPipeHoldsEnds() throws Exception {
		// Writes 50000 lines to stderr and 50000 numbers to stdout. Ending within five seconds
		// shows both streams are read while it runs. The first two lines, "1" and "2", give "12".
		bot.runProcess("big", "sh", ".", new String[] { "-c", "yes err | head -n 50000 >&2; seq 50000" });
		bot.waitProcessTermination("big", "5s");
		assertEquals("12", bot.getProcessOutput("big", 2));
	}
}
