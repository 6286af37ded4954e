/*
 * Feeds mkv subscription events into one SyncMQImpl. Each event becomes an entry in its event
 * list, and supply events also add, replace or remove records. Every update ends with notifyAll on
 * the SyncMQImpl, which wakes its waiters. onUpdate holds the SyncMQImpl monitor for the whole
 * update, and handleSupply re-enters that monitor, which Java allows.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQSubscribeAction;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvMQSubscribeListener;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFRecord;

/**
 * The MessageQueue listener broadcasts only changes that occurs in the SyncMQ.
 * The updates are recorded, via appropriated commands.
 * 
 * 
 * 
 */
public class SynchMQListener implements MkvMQSubscribeListener {

	private final SyncMQImpl syncMQ;

	/**
	 * Maps queue actions to event names, e.g. an ADD action gives "ADD". Any action not listed
	 * here gives UNDEFINED_SUPPLY.
	 */
	private static String translateAction(MkvMQAction act) {
		switch (act.intValue()) {
			case MkvMQAction.ADD_code :
				return SyncMQ.Event.ADD;
			case MkvMQAction.REWRITE_code :
				return SyncMQ.Event.REWRITE;
			case MkvMQAction.DELETE_code :
				return SyncMQ.Event.DELETE;
			case MkvMQAction.KILL_code :
				return SyncMQ.Event.KILL;
			case MkvMQAction.BATCHSTART_code :
				return SyncMQ.Event.BATCH_START;
			case MkvMQAction.BATCHEND_code :
				return SyncMQ.Event.BATCH_END;
			default :
				return SyncMQ.Event.UNDEFINED_SUPPLY;
		}
	}

	public SynchMQListener(SyncMQImpl smq) {
		syncMQ = smq;
	}

	private void handleSupply(MkvMQSubscribeEvent event) {
		synchronized (syncMQ) {
			// The event is logged before the record changes, so it is recorded even if building
			// the record below fails.
			syncMQ.notifyEvent(translateAction(event.getAction()));
			switch (event.getAction().intValue()) {
				case MkvMQAction.ADD_code :
				// ADD and REWRITE both replace the whole stored record with one built from the
				// event's supply; KILL and batch actions only leave an event entry.
				case MkvMQAction.REWRITE_code :
					// add or rewrite
					try {
						syncMQ.addRecord(new RFRecord(event.getRecord(), event
								.getMessageQueueSubscribe().getMkvRecord()
								.getMkvType(), event.getSupply()));
					} catch (RFException e) {
						syncMQ.logger.err(e);
					}
					break;
				case MkvMQAction.DELETE_code :
					// delete
					syncMQ.rmvRecord(event.getRecord());
					break;
				default :
					break;
			}
		}
	}

	@Override
	public void onUpdate(MkvMQSubscribeEvent event) {
		synchronized (syncMQ) {
			switch (event.getSubscribeAction().intValue()) {
				case MkvMQSubscribeAction.SUPPLY_code :
					handleSupply(event);
					break;
				case MkvMQSubscribeAction.CLOSE_code :
					syncMQ.notifyEvent(SyncMQ.Event.CLOSE);
					try {
						// Once the subscription is released the queue reports closed, so the next
						// SyncMQFactory.create for this name builds a fresh instance.
						syncMQ.close();
					} catch (Exception e) {
						syncMQ.logger.err(e);
					}
					break;
				case MkvMQSubscribeAction.IDLE_code :
					syncMQ.setHasIdled(true);
					syncMQ.notifyEvent(SyncMQ.Event.IDLE);
					break;
				default :
					syncMQ.notifyEvent(SyncMQ.Event.UNDEFINED_NOT_SUPPLY);
					break;
			}
			syncMQ.notifyAll();
		}
	}
}
