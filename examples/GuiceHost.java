// Hosts the three Guice modules: starts the engine, calls <peer>_Echo on another component through
// jmix FunctionCall, logs through the injected logger and stops the engine.
// Run from the repo root: java -cp "target/selvolix-0.1.0-SNAPSHOT.jar:target/lib/*" examples/GuiceHost.java [csport] [peer] [text]
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.selvolix.jmix.logging.ILogFactory;
import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.guice.JMIXLoggingModule;
import com.selvolix.jmix.subscribe.function.IFunctionCall;
import com.selvolix.jmix.subscribe.function.IFunctionCallResult;
import com.selvolix.jmix.subscribe.function.IFunctionCallResultListener;
import com.selvolix.jmix.subscribe.function.impl.FunctionCall;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvComponent;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.mkv_wrapper.guice.MkvProviderModule;
import com.selvolix.mkv_wrapper.guice.MkvWrapperModule;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the engine from a hand-built QoS and waits for platform registration before creating the
 * injector, so that Mkv resolves to the running engine. It then calls the peer's Echo function and
 * prints the result. Mkv.stop() sits in a finally block, so the engine is stopped on every path,
 * including a registration timeout or a failed call.
 */
public class GuiceHost {

	public static void main(String[] args) throws Exception {
		// With no arguments it uses port 13000, peer "robot_peer" and text "hello". A non-numeric
		// first argument throws NumberFormatException before the engine starts.
		final int csport = args.length > 0 ? Integer.parseInt(args[0]) : 13000;
		final String peer = args.length > 1 ? args[1] : "robot_peer";
		final String text = args.length > 2 ? args[2] : "hello";
		final MkvQoS qos = new MkvQoS();
		// The listen port is one above the control-server port, so with the default 13000 the
		// component listens on 13001.
		qos.setArgs(new String[] { "-component", "HOST", "-cshost", "localhost", "-csport", String.valueOf(csport),
				"-listen", String.valueOf(csport + 1) });
		qos.setLoadInit(false); // settings from the args only, no ./mkv.jinit
		// Only a REGISTER_IDLE event releases this latch; the other two listener callbacks are
		// empty.
		final CountDownLatch idle = new CountDownLatch(1);
		qos.setPlatformListeners(new MkvPlatformListener[] { new MkvPlatformListener() {
			public void onMain(MkvPlatformEvent e) { if (e.intValue() == MkvPlatformEvent.REGISTER_IDLE_code) idle.countDown(); }
			public void onComponent(MkvComponent c, boolean start) { }
			public void onConnect(String c, boolean start) { }
		} });
		Mkv.start(qos);
		try {
			// Waits at most 60 seconds. On timeout the exception still passes through finally, so
			// the engine is stopped.
			if (!idle.await(60, TimeUnit.SECONDS))
				throw new IllegalStateException("not registered with the platform server on localhost:" + csport);
			final Injector injector = Guice.createInjector(new MkvProviderModule(), new MkvWrapperModule(), new JMIXLoggingModule());
			final Mkv mkv = injector.getInstance(Mkv.class); // the started engine
			final ILogger logger = injector.getInstance(ILogFactory.class).createLogger("HOST");

			mkv.getPlatform().createClient(peer, MkvConnectionDir.INOUT);
			// Polls up to 300 times at 100 ms, about 30 seconds, for the peer's Echo function. If
			// it never appears the loop simply ends and the call below is made anyway.
			for (int i = 0; i < 300 && mkv.getPublishManager().getMkvFunction(peer + "_Echo") == null; i++)
				Thread.sleep(100);

			// Both the result and error callbacks feed this one-slot queue, so the poll below ends
			// on either outcome.
			final BlockingQueue<IFunctionCallResult> results = new ArrayBlockingQueue<>(1);
			final IFunctionCall call = new FunctionCall(peer, "Echo", logger);
			call.setParameter("Text", text).addListener(new IFunctionCallResultListener() {
				public void onResult(IFunctionCallResult r) { results.add(r); }
				public void onError(IFunctionCallResult r) { results.add(r); }
			});
			call.call();
			final IFunctionCallResult r = results.poll(30, TimeUnit.SECONDS);
			// A null from the 30-second poll prints and logs "no answer". Otherwise the code and
			// message are joined by a colon, e.g. "0:ok".
			final String answer = r == null ? "no answer" : r.getErrorCode() + ":" + r.getErrorMessage();
			System.out.println(call.getName() + "(" + text + ") -> " + answer);
			logger.low().key("GuiceHost").action("called").token("Function", call.getName()).token("Result", answer).end();
		} finally {
			Mkv.stop();
		}
	}
}
