/*
 * Writes failed audit events to a journal log as "call" lines. When journaling is enabled, the log
 * file is created lazily on the first failed event and starts with a header describing the field
 * order; successful events are not written. Each line is "call <audit source>.AuditEvent",
 * followed by the event's fields in braces in the header's order, and ends with "{audit_hndl}".
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvGenericAuditEvent;
import com.selvolix.utils.KeyValueStringBuilder;

/**
 * The Class MkvGenericAuditJournal.
 */
public class MkvGenericAuditJournal implements IMkvJournal {

	private Mkv mkv;
	private String lineSeparator;
	/**
	 * Volatile so the double-checked creation in logAuditCall publishes a fully set up log to
	 * other threads.
	 */
	private volatile MkvLog log = null;

	/**
	 * Header written at the top of a newly created journal file.
	 */

	private static final String AUDIT_JOURNAL_HEADER = 
	    "#DRecorder file for Generic Auditing API\n"
	    + "#call <source>.AuditEvent {Category} {Entity} {Action} {EntityId} {TransactionId} {KeyNames} "
	    + "{OldKeyValues} {NewKeyValues} {AffectedSource} {AffectedComponent} {AffectedHost} "
	    + "{UpdaterUser} {UpdaterComponent} {UpdaterHost} {EventTimestamp} {Result} {Description}\n"
		+ "\n";

	/**
	 * Constructor.
	 * 
	 * @param mkv
	 */
	public MkvGenericAuditJournal(Mkv mkv) {
		this.mkv = mkv;
		this.lineSeparator = "\n";
	}

	/**
	 * Takes an existing log, so logAuditCall writes to it without creating a file.
	 */
	MkvGenericAuditJournal(Mkv mkv, MkvLog log) {
		this(mkv);
		this.log = log;
	}

	private void asJournalString(MkvGenericAuditEvent event, StringBuffer auditedCall) {
		auditedCall.append("{").append(event.getCategory())
				   .append("} ");
		auditedCall.append("{").append(event.getEntity()).append("} ");
		auditedCall.append("{").append(event.getAction().toString())
				   .append("} ");
		auditedCall.append("{").append(event.getEntityId()).append("} ");
		auditedCall.append("{").append(event.getTransactionId())
	            .append("} ");
		// The old and new key/value fields pair the same key list with the old and new values
		// respectively.
		auditedCall.append("{").append(KeyValueStringBuilder.build(event.getKeys(), event.getOldValues()))
					.append("} ");
		auditedCall.append("{").append(KeyValueStringBuilder.build(event.getKeys(), event.getNewValues()))
				    .append("} ");
		auditedCall.append("{").append(event.getAffectedSource())
	            .append("} ");
		auditedCall.append("{").append(event.getAffectedComponent())
				   .append("} ");
		auditedCall.append("{").append(event.getAffectedHost()).append("} ");
		auditedCall.append("{").append(event.getUpdaterUser()).append("} ");
		auditedCall.append("{").append(event.getUpdaterComponent())
				   .append("} ");
		auditedCall.append("{").append(event.getUpdaterHost()).append("} ");
		auditedCall.append("{").append(event.getTimestamp()).append("} ");
		auditedCall.append("{").append(event.getResult().toString())
				   .append("} ");
		auditedCall.append("{").append(event.getDescription())
				   .append("}");

	}
	
	private StringBuffer buildCallString(MkvGenericAuditEvent evt, boolean success) {
		StringBuffer auditedCall;
		// A success would get the '#' prefix used by the header lines, but logAuditCall passes
		// only failures.
		if (success)
			auditedCall = new StringBuffer("#call ");
		else
			auditedCall = new StringBuffer("call ");
		auditedCall.append(mkv.getProperties().getAudit_source()).append(
		        ".AuditEvent ");
		asJournalString(evt, auditedCall);
		auditedCall.append(" {audit_hndl}");
		auditedCall.append(lineSeparator);
		return auditedCall;
	}


	public void logAuditCall(MkvGenericAuditEvent evt, boolean success) {
		// Nothing is written unless journaling is enabled and the event failed.
		if (mkv.getProperties().isAudit_journal() && !success) {
			if (log == null) {
				// The second null check under the lock ensures concurrent failures create only one
				// file, and the header is written before the log is published in the field.
				synchronized (this) {
					if (log == null) {
						MkvLog created = mkv.getLogManager().createLogFile(
						        "AUDIT_JOURNAL",
						        mkv.getProperties().getDefaultLogFileQoS(),
						        false, false);
						mkv.log
						        .add(
						                50,
						                "PSH::GenericAudit,Jounal file created successfully.");
						created.add(AUDIT_JOURNAL_HEADER);
						log = created;
					}
				}
			}
			log.add(buildCallString(evt, success).toString());
		}
	}
}
