/*
 * Counts four kinds of message-queue events and publishes the counts as one row of a custom
 * statistics table. The constructor defines a five-field type, fills in the component name,
 * creates the listener, and registers a "MQ Stats" table that extends "components". Update calls
 * increment counters under the listener's lock, and produceStats snapshots them and sends them
 * through the shared builder. If construction fails before the listener exists, updates do
 * nothing.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvCustomStatsTable;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.helper.MkvSupplyBuilder;

class CustomStats {

	private MkvSupplyBuilder builder;
	private CustomStatsListener lner;

	class CustomStatsListener implements MkvCustomStatsListener {
		private int MQPubLocal = 0;
		private int MQSubLocal = 0;
		private int MQPut = 0;
		private int MQSup = 0;

		public void produceStats(MkvCustomStatsTable table) {
			int MQPubLocal, MQSubLocal, MQPut, MQSup;

			// Copying all four counters inside one lock gives a consistent snapshot, and the table
			// send then runs outside the lock.
			synchronized (this) {
				MQPubLocal = this.MQPubLocal;
				MQSubLocal = this.MQSubLocal;
				MQPut = this.MQPut;
				MQSup = this.MQSup;
			}
			MkvType type = table.getType();
			builder.setField(type.getFieldIndex("MQPubLocal"), MQPubLocal);
			builder.setField(type.getFieldIndex("MQSubLocal"), MQSubLocal);
			builder.setField(type.getFieldIndex("MQPut"), MQPut);
			builder.setField(type.getFieldIndex("MQSup"), MQSup);
			table.send(builder.getSupply(), -1l);
		}

		synchronized void updateMQPubLocal() {
			MQPubLocal++;
		}
		synchronized void updateMQSubLocal() {
			MQSubLocal++;
		}
		synchronized void updateMQPut() {
			MQPut++;
		}
		synchronized void updateMQSup() {
			MQSup++;
		}
	}

	void updateMQPubLocal() {
		if (lner != null) {
			lner.updateMQPubLocal();
		}
	}

	void updateMQSubLocal() {
		if (lner != null) {
			lner.updateMQSubLocal();
		}
	}

	void updateMQPut() {
		if (lner != null) {
			lner.updateMQPut();
		}
	}

	void updateMQSup() {
		if (lner != null) {
			lner.updateMQSup();
		}
	}

	CustomStats(Mkv mkv) {
		try {
			MkvType customTypeMQStatsExtend = new MkvType(
					"customTypeMQStatsExtend", 
					new String[] {"Component", "MQPubLocal",
							"MQSubLocal", "MQPut", "MQSup" },
					new MkvFieldType[] { MkvFieldType.STR, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT });

			builder = new MkvSupplyBuilder(customTypeMQStatsExtend);
			// Component is set only here, and produceStats sets only the four count fields.
			builder.setField(
					customTypeMQStatsExtend.getFieldIndex("Component"), Mkv
							.getInstance().getProperties().getComponentName());

			lner = new CustomStatsListener();

			mkv.getCustomStatsManager()
					.createTable("MQ Stats", customTypeMQStatsExtend, lner)
					.extendTable("components");

		} catch (Exception e) {
		}
	}

}
