/*
 * Builds the log writer matching the QoS format; autoFlush is the inverse of buffered mode, and
 * buffer size and thread-id tracing pass through unchanged.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLogFormat;
import com.selvolix.mkv.qos.MkvLogFileQoS;

import java.io.DataOutput;

public class MkvBufferedWriterFactory {

    public static MkvBufferedWriter createWriter(Mkv mkv, DataOutput out, MkvLogFileQoS qos) {

        MkvLogFormat logFormat = qos.getFormat();

        switch (logFormat.intValue()) {
            case MkvLogFormat.ASCII_code:
                return new MkvBufferedASCIIWriter(mkv, out,
                        qos.getBuffer(), !qos.isBufferedMode(), qos.isThreadIdTraced());
            case MkvLogFormat.NATIVE_code:
                return new MkvBufferedNativeWriter(mkv, out,
                        qos.getBuffer(), !qos.isBufferedMode(),qos.isThreadIdTraced());
            case MkvLogFormat.UTF8_code:
                return new MkvBufferedUTF8Writer(mkv, out,
                        qos.getBuffer(), !qos.isBufferedMode(), qos.isThreadIdTraced());
            case MkvLogFormat.UNICODE_code:
                return new MkvBufferedUNICODEWriter(mkv, out,
                        qos.getBuffer(), !qos.isBufferedMode(), qos.isThreadIdTraced());
        }

        // shouldn't go this far
        return new MkvBufferedASCIIWriter(mkv, out,
                        qos.getBuffer(), !qos.isBufferedMode(), qos.isThreadIdTraced());
    }
}
