/*
 * Writes failed audit events to a journal log, one command per line, but only while the
 * audit_journal property is enabled. The journal is created on the first failed event and a header
 * is written to it. Each line is "call <audit source>.AuditEvent" followed by the event's fields,
 * each in braces, and ends with " {audit_hndl}".
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvGenericAuditEvent;
import com.selvolix.utils.KeyValueJoiner;

/**
 * This class provides the default implementation of the audit journal recorder.
 * This journal consists of a journal file of immediate call commands.
 */
public class GenericAuditRecorder implements AuditEventListener
{

    /** This is a reference to the MKV object */
    private Mkv mkv;

    /** This stores the newline delimiter */
    private String lineEnd;

    /** This is the journal file */
    private volatile MkvLog journal = null;

    /** The header that will be written on top of the logfile */
    private static final String journalHeader = "#DRecorder file for Generic Auditing API\n"
          + "#call <source>.AuditEvent {Category} {Entity} {Action} {EntityId} {TransactionId} "
          + "{KeyNames} {OldKeyValues} {NewKeyValues} {AffectedSource} {AffectedComponent} {AffectedHost} "
          + "{UpdaterUser} {UpdaterComponent} {UpdaterHost} {EventTimestamp} {Result} {Description}\n\n";

    /**
     * The journal stays null until the first failed event creates it.
     */
    public GenericAuditRecorder(Mkv mkv)
    {
        this.mkv = mkv;
        // Is the default newline delimiter
        this.lineEnd = "\n";
    }

    /**
     * Because this constructor supplies an existing log, no journal file is created and no header
     * is written.
     */
    GenericAuditRecorder(Mkv mkv, MkvLog log)
    {
        this(mkv);
        this.journal = log;
    }

    /**
     * Each field is wrapped in braces and followed by a space, except the last. Key names are
     * paired with the old values and then with the new values through KeyValueJoiner. A null field
     * is appended as the text "null".
     */
    private void appendEventFields(MkvGenericAuditEvent event,
      StringBuffer auditedCall)
    {
        auditedCall.append("{").append(event.getCategory()).append("} ");
        auditedCall.append("{").append(event.getEntity()).append("} ");
        auditedCall.append("{").append(event.getAction().toString()).append(
          "} ");
        auditedCall.append("{").append(event.getEntityId()).append("} ");
        auditedCall.append("{").append(event.getTransactionId()).append("} ");
        auditedCall.append("{").append(
          KeyValueJoiner.join(event.getKeys(), event.getOldValues())).append(
          "} ");
        auditedCall.append("{").append(
          KeyValueJoiner.join(event.getKeys(), event.getNewValues())).append(
          "} ");
        auditedCall.append("{").append(event.getAffectedSource())
          .append("} ");
        auditedCall.append("{").append(event.getAffectedComponent()).append(
          "} ");
        auditedCall.append("{").append(event.getAffectedHost())
          .append("} ");
        auditedCall.append("{").append(event.getUpdaterUser())
          .append("} ");
        auditedCall.append("{").append(event.getUpdaterComponent()).append(
          "} ");
        auditedCall.append("{").append(event.getUpdaterHost())
          .append("} ");
        auditedCall.append("{").append(event.getTimestamp())
          .append("} ");
        auditedCall.append("{").append(event.getResult().toString()).append(
          "} ");
        auditedCall.append("{").append(event.getDescription()).append("}");
    }

    private StringBuffer buildAuditLine(MkvGenericAuditEvent evt,
      boolean success)
    {
        StringBuffer auditedCall;

        // A successful event gets a "#" before the command, while a failed one starts with a plain
        // "call ".
        if (success)
            auditedCall = new StringBuffer("#call ");
        else
            auditedCall = new StringBuffer("call ");

        auditedCall.append(mkv.getProperties().getAudit_source()).append(".AuditEvent ");
        appendEventFields(evt, auditedCall);
        auditedCall.append(" {audit_hndl}").append(this.lineEnd);
        return auditedCall;
    }

    public void onAuditEvent(MkvGenericAuditEvent evt, boolean success)
    {
        // If the journal option is disabled, return immediately
        if (!mkv.getProperties().audit_journal)
            return;

        // Only failed audits are written to the journal file
        if ( !success )
        {

            // Double-checked creation means only one thread creates the file. The header is
            // written before the volatile field is set, so other threads never see a journal that
            // has no header.
            if (this.journal == null)
            {
                synchronized (this)
                {
                    if (this.journal == null)
                    {
                        MkvLog created = mkv.getLogManager().createLogFile(
                                        "AUDIT_JOURNAL",
                                        mkv.getProperties().getDefaultLogFileQoS(),
                                        false, false);

                        created.add( journalHeader );
                        this.journal = created;

                        // Logs the creation at level 50 when checkLog allows it.
                        if ( mkv.checkLog( 50 ) )
                        {
                            mkv.log.add(50,
                             "PSH::GenericAudit,Jounal file created successfully.");
                        }

                    }
                }
            }

            this.journal.add(buildAuditLine(evt, success).toString());
        }
    }

}
