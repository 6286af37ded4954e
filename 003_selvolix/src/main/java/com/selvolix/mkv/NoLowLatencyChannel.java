/*
 * Stands in for the Aeron-based channel when the JVM cannot pass messages through shared memory. A
 * non-registration connection that asks for shared memory is marked ultra-low-latency and at once
 * reported as a permanent failure with code -500, and this is logged at level 100. The returned
 * NoLowLatencyWriter ignores that flag and sends every record through the connection's regular
 * record writer. onResult and reset have nothing to set up or poll.
 */
package com.selvolix.mkv;

import com.selvolix.utils.MkvDataOutput;

import java.io.IOException;

class NoLowLatencyChannel implements MkvConnection.ConnectionListener {
    private final Mkv mkv;
    private final MkvLog log;
    private final MkvConnection connection;

    NoLowLatencyChannel(Mkv mkv, MkvLog log, MkvConnection connection) {
        this.mkv = mkv;
        this.log = log;
        this.connection = connection;
    }

    @Override
    public MkvConnection.RecordFilter createFilter(boolean isRegistration,
                                                   boolean useSharedMem,
                                                   int localPort,
                                                   int remotePort) {
        if (!isRegistration && useSharedMem) {
            // The flag is set before the failure is reported, so the connection records that it
            // asked for shared memory but could not get it.
            connection.setUltraLowLatency(true);
            connection.onPermanentFailure(-500,
                    new UnsupportedOperationException("JVM does not support low-latency shared-memory message passing"));

            if (log != null && mkv.isLevelEnabled(100))
               log.add(100, "PSH::UltraLowLatency disabled for Channel {" +
                                localPort + " -> " + remotePort + "}" +
                                (isRegistration ? " (Registration)" : ""));
        }

        // Every call gets this writer, whatever the arguments.
        return new NoLowLatencyWriter(connection);
    }

    @Override
    public void onResult(int localPort, int remotePort) {
        // Placeholder method
    }

    @Override
    public void reset() {
        // Placeholder method
    }

    /**
     * A Mkv Record writer which does not support the low-latency channel and
     * always writes through the regular writer.
     */
    public class NoLowLatencyWriter implements MkvConnection.RecordFilter {
        private final MkvConnection connection;

        public NoLowLatencyWriter(MkvConnection connection) {
            this.connection = connection;
        }

        @Override
        public boolean accept(MkvDataOutput buffer,
                              MkvRecord rec,
                              int[] tmask,
                              boolean snapshot) throws IOException {
            // The ultra-low-latency flag is never read here. Each record goes to the regular
            // writer and is reported as accepted.
            connection.connection.recordWriter.write(buffer, rec, tmask, snapshot);
            return true;
        }
    }
}
