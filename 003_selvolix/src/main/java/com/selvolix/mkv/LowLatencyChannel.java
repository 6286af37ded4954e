/*
 * Connects an MkvConnection to an Aeron IPC channel when the connection is not a registration and
 * asks for shared memory, and otherwise leaves it on the regular record writer. createFilter runs
 * the setup in order: it sets the ultra-low-latency flag, onResult builds the Aeron client with
 * one publication and one subscription, a MessageDecoder is made over the connection's
 * MessageReceiver, and reset starts a thread that polls incoming fragments into that decoder. The
 * returned LowLatencyWriter reads the connection flag on each record, offering the buffer to the
 * publication or handing it to the regular writer. Setup and offer failures reach the connection
 * through reportError as permanent failures.
 */
package com.selvolix.mkv;

import com.selvolix.decoder.MessageDecoder;
import com.selvolix.lowlatency.io.aeron.Aeron;
import com.selvolix.lowlatency.io.aeron.AvailableImageHandler;
import com.selvolix.lowlatency.io.aeron.FragmentAssembler;
import com.selvolix.lowlatency.io.aeron.Image;
import com.selvolix.lowlatency.io.aeron.Publication;
import com.selvolix.lowlatency.io.aeron.Subscription;
import com.selvolix.lowlatency.io.aeron.UnavailableImageHandler;
import com.selvolix.lowlatency.io.aeron.logbuffer.FragmentHandler;
import com.selvolix.lowlatency.io.aeron.logbuffer.Header;
import com.selvolix.lowlatency.org.agrona.DirectBuffer;
import com.selvolix.lowlatency.org.agrona.ErrorHandler;
import com.selvolix.lowlatency.org.agrona.concurrent.BusySpinIdleStrategy;
import com.selvolix.lowlatency.org.agrona.concurrent.IdleStrategy;
import com.selvolix.lowlatency.org.agrona.concurrent.UnsafeBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.MkvDataOutput;

import java.io.IOException;

class LowLatencyChannel implements MkvConnection.ConnectionListener {
    private final Mkv mkv;
    private final MkvLog log;
    private final MkvConnection connection;
    private Publication publication;
    private Subscription subscription;
    private Aeron aeron;
    private MessageDecoder transport;

    /**
     * The flag starts false, so until createFilter decides otherwise every writer for this
     * connection sends through the regular record writer.
     */
    LowLatencyChannel(Mkv mkv, MkvLog log, MkvConnection connection) {
        this.mkv = mkv;
        this.log = log;
        this.connection = connection;
        connection.setUltraLowLatency(false);
    }

    @Override
    public MkvConnection.RecordFilter createFilter(boolean isRegistration,
                                                   boolean useSharedMem,
                                                   int localPort,
                                                   int remotePort) {
        // Setup must run in this order. onResult creates the subscription and Aeron client that
        // reset's thread polls and captures, and the transport must exist before the thread's
        // fragment handler calls decode on it.
        if (!isRegistration && useSharedMem)
             try {
                connection.setUltraLowLatency(true);

                onResult(localPort, remotePort);
                transport = new MessageDecoder(connection.new MessageReceiver());

                reset();
            } catch (Throwable t) {
                if (log != null && mkv.isLogEnabled(100))
                    log.add(100, "PSH::UltraLowLatency error initializing " +
                            "transport Channel {" + localPort + " -> " +
                            remotePort + "}", t);
                 // Clearing useSharedMem makes the "disabled" log below fire and makes the final
                 // flag false, so the writer falls back to the regular path. The error is also
                 // reported with code -100.
                 useSharedMem = false;
                reportError(-100, t);

            }

        if ((isRegistration || !useSharedMem) &&
            log != null && mkv.isLevelEnabled(100))
            log.add(100, "PSH::UltraLowLatency disabled for Channel {" +
                            localPort + " -> " + remotePort + "}" +
                            (isRegistration ? " (Registration)" : ""));

        // This is the final decision: true only for a non-registration connection whose
        // shared-memory setup did not throw.
        connection.setUltraLowLatency(!isRegistration && useSharedMem);
        // A writer is returned in every case, because it checks the connection flag on each accept
        // instead of fixing the path here.
        return new LowLatencyWriter(connection);
    }

    @Override
    public void onResult(int localPort, int remotePort) {
        // Image availability changes are only logged at level 100. Aeron client errors are
        // reported as permanent failures with code -200. The driver timeout comes from the
        // "ultra_low_latency.driver_timeout" property.
        Aeron.Context ctx =
                new Aeron.Context().availableImageHandler(
                        new AvailableImageHandler() {
                            @Override
                            public void onAvailableImage(Image image) {
                                if (log != null && mkv.isLevelEnabled(100))
                                    log.add(100, "PSH::UltraLowLatency " +
                                            "Available");
                            }
                        }
                ).unavailableImageHandler(
                        new UnavailableImageHandler() {
                            @Override
                            public void onUnavailableImage(Image image) {
                                if (log != null && mkv.isLevelEnabled(100))
                                    log.add(100, "PSH::UltraLowLatency " +
                                            "Unavailable");
                            }
                        }
                ).errorHandler(new ErrorHandler() {
                    @Override
                    public void onError(Throwable t) {
                        reportError(-200, t);
                    }
                }).
                        driverTimeoutMs(mkv.getProperties().
                                getIntProperty("ultra_low_latency" +
                                        ".driver_timeout"));

        aeron = Aeron.connect(ctx);

        // The two sides swap the stream ids so that, given the same port pair, one side's
        // publication stream is the other side's subscription stream. For example, with localPort
        // 5 and remotePort 7 the active side publishes on 5 and subscribes to 7, while the passive
        // side publishes on 7 and subscribes to 5.
        if (connection.active) {
            publication = aeron.addPublication("aeron:ipc", localPort);
            subscription = aeron.addSubscription("aeron:ipc", remotePort);
            if (log != null && mkv.isLevelEnabled(100))
                log.add(100, "PSH::UltraLowLatency Owner {" +
                                mkv.getProperties().getComponentName() +
                                "} PubPort {" + localPort + "} SubPort {"
                                + remotePort + "}");
        } else {
            publication = aeron.addPublication("aeron:ipc", remotePort);
            subscription = aeron.addSubscription("aeron:ipc", localPort);
            if (log != null && mkv.isLevelEnabled(100))
                log.add(100, "PSH::UltraLowLatency Peer {" +
                                mkv.getProperties().getComponentName() +
                                "} PubPort {" + remotePort + "} SubPort {"
                                + localPort + "}");
        }
    }

    @Override
    public void reset() {
        // The FragmentAssembler joins fragmented messages before the inner handler sees them, so
        // decode always gets a whole message.
        final FragmentHandler fragmentHandler =
                             new FragmentAssembler(new FragmentHandler() {
                                 @Override
                                 public void onFragment(
                                         DirectBuffer buffer,
                                         int offset,
                                         int length,
                                         Header header) {
                                     try {
                                         // The bytes are copied into a new array because the Aeron
                                         // buffer is only valid during the callback. The copy is
                                         // what the BinaryReader decodes.
                                         byte[] data = new byte[length];
                                         buffer.getBytes(offset, data);

                                         if (log != null &&
                                             mkv.isLevelEnabled(10))
                                             log.add(10, "PSH::UltraLowLatency" +
                                                      " Packet from {" +
                                                      connection.
                                                              getRemoteComponent() +
                                                      "} Data {" + length + "@"
                                                      + offset + "}");

                                         transport.decode(new BinaryReader(data));
                                     } catch (Exception e) {
                                         if (log != null && mkv.isLevelEnabled
                                                 (100))
                                             log.add(100, "PSH::UltraLowLatency "
                                                      + "Exception on " +
                                                      "Packet from {" +
                                                      connection.
                                                              getRemoteComponent()
                                                      + "}", e);

                                         e.printStackTrace();
                                     }
                                 }
                             });
        // The busy-spin strategy never sleeps, so an idle poll returning 0 fragments keeps a core
        // spinning for the life of the thread.
        final IdleStrategy idleStrategy = new BusySpinIdleStrategy();
        // The client in use now is captured, so this thread closes the client it was started with
        // even if onResult later replaces the aeron field.
        final Aeron client = aeron;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls up to 100 fragments per call. When the connection stops being ready, the
                // loop ends and the subscription and Aeron client are closed. Each call to reset()
                // starts another thread.
                while (connection.isReady())
                    idleStrategy.idle(
                            subscription.poll(
                                    fragmentHandler,
                                    100));

                subscription.close();
                if (client != null)
                    client.close();

                if (log != null && mkv.isLevelEnabled(100))
                    log.add(100, "PSH::UltraLowLatency Terminating Strategy " +
                            "thread since connection is recycled");
            }
        }).start();
    }

    /**
     * A Mkv Record writer which offers the buffer to the low-latency
     * publication in case the connection is marked as ultra low latency.
     */
    public class LowLatencyWriter implements MkvConnection.RecordFilter {
        private final MkvConnection connection;

        public LowLatencyWriter(MkvConnection connection) {
            this.connection = connection;
        }

        @Override
        public boolean accept(MkvDataOutput buffer,
                              MkvRecord rec,
                              int[] tmask,
                              boolean snapshot) throws IOException {
            // When the flag is false this whole branch is skipped and the record goes to the
            // regular writer below.
            if (connection.isUltraLowLatency()) {
                // The output's backing array is wrapped without copying, and only its first size()
                // bytes are offered.
                UnsafeBuffer unsafeBuffer =
                        new UnsafeBuffer(buffer.getBuffer());

                long result = publication.offer(unsafeBuffer,
                        0, buffer.size());

                // A non-negative result is the new stream position, meaning the message was
                // accepted. Congestion is cleared and the record is consumed here.
                if (result >= 0) {
                    connection.setCongested(false);

                    if (log != null && mkv.isLevelEnabled(10))
                        log.add(10, "PSH::UltraLowLatency Packet sending " +
                                "RemoteComponent {" +
                                connection.getRemoteComponent() + "} Data {" +
                                buffer.size() + "@0}");

                    return true;
                } else if (result == Publication.NOT_CONNECTED ||
                           result == Publication.BACK_PRESSURED ||
                           result == Publication.ADMIN_ACTION) {
                    connection.setCongested(true);

                    if (rec != null) {
                        try {
                            int throttle = connection.getConnectionState();
                            // A connection state of 0 is replaced by a throttle of 10. For
                            // example, state 0 routes with throttle 10, while state 3 routes with
                            // throttle 3.
                            if (throttle == 0) {
                                throttle = 10;
                            }

                            connection.routeRecord(
                                    rec,
                                    connection,
                                    tmask,
                                    true,
                                    throttle,
                                    snapshot,
                                    MkvConnection.TimestampHolder.acquire());

                            connection.shutdown2();
                        } catch (Exception e) {
                            if (log != null && mkv.isLevelEnabled(100)) {
                                log.add(100, "PSH::UltraLowLatency Packet " +
                                        "coalescing failure", e);
                            }
                            e.printStackTrace();
                        }
                    }

                    return false;
                } else
                    reportError(result, null);
            }

            connection.connection.recordWriter.
                    write(buffer, rec, tmask, snapshot);

            return true;
        }
    }

    /**
     * Every error code ends here: -100 for setup failure, -200 for Aeron client errors, or a
     * negative offer result. Each is forwarded to the connection as a permanent failure.
     */
    public void reportError(long error, Throwable t) {
        connection.onPermanentFailure(error, t);
    }
}
