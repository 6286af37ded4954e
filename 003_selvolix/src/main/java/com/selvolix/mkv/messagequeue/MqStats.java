/*
 * Publishes message-queue counters as a custom statistics table that extends the components table,
 * with one row holding the component name and four integer counts. The constructor builds the row
 * type and a reusable supply builder and registers a listener. Callers bump counters through the
 * increment methods, and the statistics manager pulls the values through produceStats. If any
 * setup step throws, the listener stays null and every increment does nothing.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvCustomStatsTable;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.helper.MkvSupplyBuilder;

class MqStats {

    /**
     * Shared row builder: Component is set once in the constructor and persists across sends,
     * while the four counters are overwritten on each send.
     */
    private MkvSupplyBuilder supplyBuilder;
    private StatsListener listener;

    class StatsListener implements MkvCustomStatsListener {

        /**
         * Running totals since construction that are never reset; every read and write holds the
         * listener's lock.
         */
        private int pubLocalCount = 0;
        private int subLocalCount = 0;
        private int putCount = 0;
        private int supCount = 0;

        @Override
        public void produceStats(MkvCustomStatsTable table) {
            int MQPubLocal;
            int MQSubLocal;
            int MQPut;
            int MQSup;
            // Copies all four counters under one lock so a row never mixes values from before and
            // after a concurrent increment; the builder work then runs outside the lock.
            synchronized (this) {
                MQPubLocal = pubLocalCount;
                MQSubLocal = subLocalCount;
                MQPut = putCount;
                MQSup = supCount;
            }
            MkvType type = table.getType();
            supplyBuilder.setField(type.getFieldIndex("MQPubLocal"), Integer.valueOf(MQPubLocal));
            supplyBuilder.setField(type.getFieldIndex("MQSubLocal"), Integer.valueOf(MQSubLocal));
            supplyBuilder.setField(type.getFieldIndex("MQPut"), Integer.valueOf(MQPut));
            supplyBuilder.setField(type.getFieldIndex("MQSup"), Integer.valueOf(MQSup));
            table.send(supplyBuilder.getSupply(), -1L);
        }

        synchronized void incrementPubLocal() {
            this.pubLocalCount++;
        }

        synchronized void incrementSubLocal() {
            this.subLocalCount++;
        }

        synchronized void incrementPut() {
            this.putCount++;
        }

        synchronized void incrementSup() {
            this.supCount++;
        }
    }

    void incrementPubLocal() {
        // Null when construction failed, so counting silently does nothing.
        if (listener != null) {
            listener.incrementPubLocal();
        }
    }

    void incrementSubLocal() {
        if (listener != null) {
            listener.incrementSubLocal();
        }
    }

    void incrementPut() {
        if (listener != null) {
            listener.incrementPut();
        }
    }

    void incrementSup() {
        if (listener != null) {
            listener.incrementSup();
        }
    }

    MqStats(Mkv mkv) {
        try {
            MkvType customTypeMQStatsExtend = PrivateMkvProxy.createMkvType(mkv, "customTypeMQStatsExtend", new String[]{"Component", "MQPubLocal", "MQSubLocal", "MQPut", "MQSup"}, new MkvFieldType[]{MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT});
            supplyBuilder = new MkvSupplyBuilder(customTypeMQStatsExtend);
            supplyBuilder.setField(customTypeMQStatsExtend.getFieldIndex("Component"), Mkv.getInstance().getProperties().getComponentName());
            listener = new StatsListener();
            mkv.getCustomStatsManager().createTable("MQ Stats", customTypeMQStatsExtend, listener).extendTable("components");
        } catch (Exception e) {
        }
    }	
}
