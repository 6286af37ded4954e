package com.selvolix.robotframework.ionbotlibrary.keywords;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv_wrappers.IMkv;
import com.selvolix.robotframework.ionbotlibrary.application.ITimeParser;
import com.selvolix.robotframework.ionbotlibrary.application.MkvApplication;
import com.selvolix.robotframework.ionbotlibrary.application.MkvApplicationListener;
import com.selvolix.robotframework.ionbotlibrary.application.TimeParser;
import com.selvolix.robotframework.ionbotlibrary.base.IonBotLogFactory;
import com.selvolix.robotframework.ionbotlibrary.base.MkvInit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.robotframework.javalib.annotation.RobotKeyword;
import org.robotframework.javalib.annotation.RobotKeywords;

@RobotKeywords
public class IonBotRepository {

	/*
	 * ALL THE KEYWORDS THAT ROBOT CAN USE MUST BE DECLARED WITH @RobotKeyword ANNOTATION TO BE RECOGNIZED AND
	 * CONVERTED
	 */

	public static final String ROBOT_LIBRARY_VERSION = "1.1.1";

	/**
	 * Robot Framework reads this field. GLOBAL means one library instance is shared for the whole
	 * test run.
	 */
	public static final String ROBOT_LIBRARY_SCOPE = "GLOBAL";

	private static final String LOGGER_KEY = "IonBotRepository";

	/**
	 * The settings and the application are static, so every instance of this class shares the same
	 * engine state.
	 */
	private final static MkvInit MKV_INIT = new MkvInit();

	/**
	 * start() replaces this object, so anything registered on the previous instance, such as
	 * listeners, does not carry over.
	 */
	private static MkvApplication APPLICATION = new MkvApplication(MKV_INIT);
	/**
	 * waitForIdle records this value and start() passes it on. It only affects a start that runs
	 * after waitForIdle.
	 */
	private static String WAIT_COMPONENT_NAME = "";
	private final ILogger logger;
	private final ITimeParser timeParser;

	public IonBotRepository() {
		this(new IonBotLogFactory().createLogger());
	}

	public IonBotRepository(final ILogger logger) {
		this.logger = logger;
		timeParser = new TimeParser();
	}

	@RobotKeyword
	public void mkvinitSetHost(final String hostIP) {

		MKV_INIT.setCshost(hostIP);
	}

	@RobotKeyword
	public void mkvinitSetPort(final String port) {

		MKV_INIT.setCsport(port);
	}

	@RobotKeyword
	public void mkvinitSetUser(final String user) {

		MKV_INIT.setUser(user);
	}

	@RobotKeyword
	public void mkvinitSetPassword(final String pwd) {
		MKV_INIT.setPwd(pwd);
	}

	@RobotKeyword
	public void mkvinitSetComponentName(final String componentName) {

		MKV_INIT.setComponent(componentName);
	}

	@RobotKeyword
	public void mkvinitSetLogLevel(final String logLevel) {

		MKV_INIT.setLoglevel(logLevel);
	}

	@RobotKeyword
	public void mkvinitSetListenPort(final String listenPort) {

		MKV_INIT.setListenport(listenPort);
	}

	@RobotKeyword
	public void mkvinitSetVariable(final String varName, final String... varValue) {

		// Values are joined with single spaces, so "a", "b c" is stored as "a b c". With no
		// values, the empty string is stored.
		String value = "";

		for (int i = 0; i < varValue.length; i++) {

			if (i != varValue.length - 1) {
				value = value.concat(varValue[i] + " ");
			} else {
				value = value.concat(varValue[i]);
			}

		}

		MKV_INIT.setCustomVar(varName, value);

	}

	@RobotKeyword
	public String mkvinitGetVariable(final String varName) {

		// The lookup is case-insensitive because MkvInit upper-cases names.
		final String varValue = MKV_INIT.getCustomVar(varName);

		if (varValue == null) {
			throw new IllegalArgumentException("Setting Variable {" + varName + "} not found.");
		}

		return varValue;

	}

	@RobotKeyword
	public void applicationStart(Object... args) {

		if (args == null) {
			throw new IllegalArgumentException("Error: null arguments specified.");
		}
		// With no argument the engine starts without a licence. A single argument is passed
		// through its toString as the licence key, with encryption on.
		if (args.length > 1) {
			throw new IllegalArgumentException("Error: You can specify at most 1 license.");
		}
		if (args.length == 0) {
			start(null, false);
		} else {
			start(args[0].toString(), true);
		}
	}

	@RobotKeyword
	public void applicationStop() {

		// isStarted also counts an Mkv instance that exists outside APPLICATION.
		if (!isStarted()) {
			throw new IllegalStateException("Application must be started first");
		}
		APPLICATION.stop();
	}

	@RobotKeyword
	public void applicationConnect(final String component, final String connType) throws Exception {
		if (!isStarted()) {
			throw new IllegalStateException("Application must be started first");
		}
		logger.key(LOGGER_KEY).action("Connecting to").token("Component", component).end();
		APPLICATION.connect(component, connType);
	}

	@RobotKeyword
	public void applicationDisconnect(final String component) {
		if (!isStarted()) {
			throw new IllegalStateException("Application must be started first");
		}
		logger.key(LOGGER_KEY).action("Disconnecting from").token("Component", component).end();
		APPLICATION.disconnect(component);
	}

	@RobotKeyword
	public void waitForIdle(final String compName) {

		logger.key(LOGGER_KEY).action("Waiting for PUBLISH_IDLE event from").token("Component", compName).end();
		// This only records the name for the next start; nothing waits here.
		WAIT_COMPONENT_NAME = compName;
	}

	@RobotKeyword
	public void runProcess(final String processName, final String executable, final String workingDir,
			final String[] args) throws Exception {

		try {
			logger.key(LOGGER_KEY).action("Launching new process").token("Name", processName)
					.token("Executable", executable).token("WorkDir", workingDir).token("Args", Arrays.toString(args))
					.end();
			// create throws IllegalArgumentException when the name is already registered and has
			// not been killed.
			IonBotProcess.create(processName, executable, workingDir, args);
		} catch (Exception e) {
			logger.low().key(LOGGER_KEY).action("Error while launching new process").token("Name", processName)
					.throwable(e).end();
			throw e;
		}
	}

	@RobotKeyword
	public String getProcessOutput(final String processName, final int nLines) throws Exception {
		logger.key(LOGGER_KEY).action("Getting output for process").token("Name", processName).end();
		// Reads at most nLines lines from the process's standard output and joins them without
		// separators. It blocks until a line arrives or the output ends.
		return IonBotProcess.getProcess(processName).getOutput(nLines);
	}

	@RobotKeyword
	public void processStillRunning(final String processName) {
		logger.key(LOGGER_KEY).action("Checking whether process is running").token("Name", processName).end();
		if (!IonBotProcess.getProcess(processName).running()) {
			throw new IllegalStateException("Process {" + processName + "} is dead!");
		} else {
			logger.key(LOGGER_KEY).action("Process is running").token("Name", processName).end();
			return;
		}
	}

	@RobotKeyword
	public void waitProcessTermination(final String processName, final String timeOut) throws TimeoutException {

		logger.key(LOGGER_KEY).action("Waiting for termination of process").token("Name", processName).end();
		// The timeout uses TimeParser syntax, so "2s" waits up to 2000 ms.
		final long timeoutInMillis = timeParser.parse(timeOut);
		IonBotProcess.getProcess(processName).waitForTermination(timeoutInMillis);
		logger.key(LOGGER_KEY).action("Process terminated").token("Name", processName).end();

	}

	@RobotKeyword
	public void killProcess(final String processName) {
		logger.key(LOGGER_KEY).action("Killing process").token("Name", processName).end();
		IonBotProcess.getProcess(processName).kill();
	}

	/* NON ROBOT KEYWORDS */

	public static void applicationStart() {
		start(null, false);
	}

	public static boolean isStarted() {
		// True when either the wrapped application or the Mkv singleton reports started. An engine
		// started by other means also makes start() refuse.
		return APPLICATION.isStarted() || Mkv.getInstance() != null;
	}

	public static Mkv getMkv() {
		return APPLICATION.getMkv();
	}

	public static IMkv getIMkv() {
		return APPLICATION.getIMkv();
	}

	/**
	 * A null licence key always starts with encryption off, whatever encrypt is.
	 */
	private static void start(final String licenceKey, final boolean encrypt) {
		if (isStarted()) {
			throw new IllegalStateException("Mkv engine already started!");
		}
		/*
		 * Recreate the APPLICATION before each start
		 */
		APPLICATION = new MkvApplication(MKV_INIT);
		APPLICATION.setComponentNameForWaitForIdle(WAIT_COMPONENT_NAME);
		if (licenceKey == null) {
			APPLICATION.startExt(null, false);
		} else {
			APPLICATION.startExt(licenceKey, encrypt);
		}
	}

	public static void addApplicationListener(final MkvApplicationListener lner) {
		APPLICATION.addApplicationListener(lner);
	}

	public void removeApplicationListener(final MkvApplicationListener lner) {
		APPLICATION.removeApplicationListener(lner);

	}

	/**
	 * Describes a process launched by IonBot and registered by name
	 * 
	 */

	private static class IonBotProcess {

		/**
		 * The registry is keyed by process name and static, so every repository instance sees the
		 * same processes.
		 */
		private static final HashMap<String, IonBotProcess> PROCESSES;

		// Interval in millis between checks of whether the process has terminated
		private static final long SLEEP_INTERVAL_MS;
		static {
			PROCESSES = new HashMap<>();
			SLEEP_INTERVAL_MS = 100;
		}

		// Marks the end of the process's standard output in the output queue
		private static final String END_OF_OUTPUT = new String();

		private final Process systemProcess;
		private final LinkedBlockingQueue<String> output = new LinkedBlockingQueue<>();
		private final String name;
		private boolean killRequested;

		/**
		 * Creates a new {@link IonBotProcess} and registers it into the
		 * process map
		 * 
		 * @param processName
		 * @param executable
		 * @param workingDirPath
		 * @param args
		 * @throws IOException
		 */

		public static void create(final String processName, final String executable, final String workingDirPath,
				final String[] args) throws IOException {

			IonBotProcess proc = PROCESSES.get(processName);
			// A name can be reused only after kill. The old entry is replaced even if that process
			// has not exited yet.
			if (proc == null || proc.killRequested()) {
				proc = new IonBotProcess(processName, executable, workingDirPath, args);
				PROCESSES.put(processName, proc);
				return;
			} else {
				throw new IllegalArgumentException("A process named {" + processName
						+ "} is already registered in IonBot," + " you should kill it before creating a new one with the same name.");
			}

		}

		private IonBotProcess(final String processName, final String executable, final String workingDirPath,
				final String[] args) throws IOException {

			final File workingDir = new File(workingDirPath);
			// A missing working directory fails here with RuntimeException, before any process is
			// started.
			if (!workingDir.exists()) {
				throw new RuntimeException("Working dir {" + workingDirPath + "} does not exist for executable {"
						+ executable + "}.");
			}

			final ProcessBuilder builder = new ProcessBuilder();
			builder.directory(workingDir);

			final List<String> arguments = new ArrayList<>();
			// The command is the executable followed by args in order.
			arguments.add(executable);
			for (final String arg : args) {
				arguments.add(arg);
			}
			builder.command(arguments);
			// Nothing reads standard error, so it is discarded rather than left to fill its pipe.
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);

			name = processName;
			// If start throws IOException, no object is created and create registers nothing.
			systemProcess = builder.start();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(systemProcess.getInputStream())));
			// Standard output is read as it comes, so a process writing more than the pipe holds
			// does not block before getOutput is called.
			final Thread outputReader = new Thread(() -> {
				try {
					for (String line; (line = reader.readLine()) != null;) {
						output.add(line);
					}
				} catch (IOException e) {
				} finally {
					output.add(END_OF_OUTPUT);
				}
			}, "IonBotProcess " + processName);
			outputReader.setDaemon(true);
			outputReader.start();

			killRequested = false;
		}

		public final void kill() {
			// The flag is set before destroy, so the name counts as free as soon as a kill is
			// requested.
			killRequested = true;
			systemProcess.destroy();
		}

		public static IonBotProcess getProcess(final String name) {
			final IonBotProcess proc = PROCESSES.get(name);
			if (proc == null) {
				throw new IllegalArgumentException("Process {" + name + "} not found in map!");
			} else {
				return proc;
			}
		}

		public final void waitForTermination(long timeoutInMillis) throws TimeoutException {
			// The loop polls every 100 ms while the remaining budget is at least zero. With 250 ms
			// it checks three times and sleeps about 300 ms before throwing, reporting a leftover
			// of -50 ms. With 0 it checks once, sleeps 100 ms, then throws.
			while (timeoutInMillis >= 0) {
				if (!running()) {
					return;
				}
				try {
					// An interrupt only cuts the current sleep short; waiting continues with the
					// budget already reduced.
					timeoutInMillis -= SLEEP_INTERVAL_MS;
					// Polling wait until the process exits or the timeout runs out
					Thread.sleep(SLEEP_INTERVAL_MS);
				} catch (InterruptedException e) {
				}
			}
			throw new TimeoutException("Process {" + getName() + "} hadn't terminated before timeout expired! {timeOut= "
					+ timeoutInMillis + " ms}");
		}

		/**
		 * Checks whether the subprocess represented by this {@link Process}
		 * object is still running
		 * 
		 * @return true if the process is still running, false otherwise
		 */
		public final boolean running() {
			try {
				// exitValue throws IllegalThreadStateException while the process is still alive,
				// so this checks without blocking.
				systemProcess.exitValue();
				return false;
			} catch (IllegalThreadStateException e) {
				return true;
			}
		}

		public final String getOutput(int nLines) throws InterruptedException {
			String result = "";
			String read = null;
			while (nLines-- > 0 && (read = output.take()) != END_OF_OUTPUT) {
				result += read;
			}
			// The end mark stays queued, so later calls also return at once.
			if (read == END_OF_OUTPUT) {
				output.add(END_OF_OUTPUT);
			}
			return result;
		}

		public final boolean killRequested() {
			return killRequested;
		}

		public final String getName() {
			return name;
		}

	}

	/**
	 * Describes a process launched by IonBot
	 * 
	 * @see Process
	 */

	private class IonBotProcessWrapper {

		/** Underlying system process */

		private final Process systemProcess;

		// Process name
		private final String name;

		// Flag that indicates whether a kill of the process has been requested
		private boolean killRequested;

		// Interval in millis between checks of whether the process has terminated
		private final long sleepIntervalMs = 100;

		/**
		 * Creates a new {@link IonBotProcessWrapper} and starts its process
		 * 
		 * @param processName
		 * @param executable
		 * @param workingDirPath
		 * @param args
		 * @throws IOException
		 */

		public IonBotProcessWrapper(final String processName, final String executable, final String workingDirPath,
				final String[] args) throws IOException {

			final File workingDir = new File(workingDirPath);
			if (!workingDir.exists()) {
				throw new RuntimeException("Working dir {" + workingDirPath + "} does not exist for executable {"
						+ executable + "}");
			}

			final ProcessBuilder builder = new ProcessBuilder();
			builder.directory(workingDir);

			final List<String> arguments = new ArrayList<>();
			arguments.add(executable);
			for (final String arg : args) {
				arguments.add(arg);
			}
			builder.command(arguments);

			name = processName;
			systemProcess = builder.start();

			killRequested = false;
		}

		/**
		 * Kills the current process in execution
		 */

		public final void kill() {
			killRequested = true;
			systemProcess.destroy();
		}

		/**
		 * Waits for the process termination
		 * 
		 * @param timeoutInMillis
		 *            - the max time to wait, in milliseconds
		 * @throws TimeoutException
		 *             - if process doesn't terminate within the timeout
		 */

		public final void waitForTermination(long timeoutInMillis) throws TimeoutException {
			// This polls the same way as IonBotProcess.waitForTermination, at sleepIntervalMs
			// steps.
			while (timeoutInMillis >= 0) {
				if (!running()) {
					return;
				}
				try {
					timeoutInMillis -= sleepIntervalMs;
					// Polling wait until the process exits or the timeout runs out
					Thread.sleep(sleepIntervalMs);
				} catch (InterruptedException e) {
				}
			}
			throw new TimeoutException("Process {" + getName() + "} hadn't terminated before timeout expired! {timeOut= "
					+ timeoutInMillis + " ms}");
		}

		/**
		 * Checks the exit state of the subprocess represented by this
		 * {@link Process} object
		 * 
		 * @return true if the process has already terminated, false otherwise
		 */
		public final boolean running() {
			try {
				systemProcess.exitValue();
				return true;
			} catch (IllegalThreadStateException e) {
				return false;
			}
		}

		public final String getOutput(int nLines) throws IOException {
			String result = "";
			final InputStream is = systemProcess.getInputStream();
			final BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));

			String read = null;
			while (nLines-- > 0 && (read = br.readLine()) != null) {
				result += read;
			}
			return result;
		}

		public final boolean killRequested() {
			return killRequested;
		}

		public final String getName() {
			return name;
		}

	}

}
