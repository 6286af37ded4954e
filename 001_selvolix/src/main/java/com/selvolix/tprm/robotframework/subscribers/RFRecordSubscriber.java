/*
 * Subscribes to named records as they become published and caches every full update. Requested
 * names wait in pendingSub. A publish listener subscribes each name once it is found, either
 * through a scan of the publish manager or through an onPublish event, and removes it from the
 * set. DataListener signals on an update only once pendingSub is empty, that is, after every name
 * has been handed to a subscription. Log prefixes each message with the names still pending.
 */
package com.selvolix.tprm.robotframework.subscribers;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFRecord;

import java.util.HashSet;
import java.util.Iterator;

public class RFRecordSubscriber extends RFBaseSubscriber {
    
    private HashSet<String> pendingSub = new HashSet<String>();
    
    /**
     * Subscribes to a single MKV Record with an arbitrary number of fields
     */
    public RFRecordSubscriber(String recordName, final String... fields) {
        // A single name is wrapped into a one-element array so both constructors share one path.
        this(new String[] {recordName}, fields);
    }

    /**
     * Subscribes to an array of MKV Records with an arbitrary number of fields
     */
    public RFRecordSubscriber(String[] recordNames, final String... fields) {
        super();
        
        for (String recordName : recordNames) {
            // Duplicate names collapse in the set, so each record is subscribed at most once.
            pendingSub.add(recordName);
        }
        
        // With an empty name array no listener is created and nothing is ever appended.
        // getCachedRecord then waits out its timeout and throws.
        if (pendingSub.size() >= 1) {
            // The publish listener registers itself inside its constructor, so the instance does
            // not need to be kept. It shares the same pendingSub set object.
            new RecordPublishListener(pendingSub, fields, MkvObjectType.RECORD, new DataListener(this));
        }
    }

    public class DataListener implements MkvRecordListener {
        
        private RFBaseSubscriber parent;
        
        public DataListener(RFBaseSubscriber parent) {
            this.parent = parent;
        }
        
        public void onPartialUpdate(MkvRecord mkvRecord, MkvSupply mkvSupply, boolean isSnapshot) {
        }

        public void onFullUpdate(MkvRecord mkvRecord, MkvSupply mkvSupply, boolean isSnapshot) {
            
            try {
                
                Log(String.format("onFullUpdate IsSnapshot {%b} ", isSnapshot));
                
                parent.appendRecord(
                        new RFRecord(mkvRecord.getName(), mkvRecord.getMkvType(), mkvRecord.getSupply()),
                        pendingSub.isEmpty());
            } catch (RFException e) { 
                Log("onFullUpdate - RFException: " + e.getMessage());
            }
        }
    }

    private class RecordPublishListener implements MkvPublishListener {
        
        private MkvRecordListener listener = null;
        private String[] fields = null;
        private HashSet<String> pendingSub = null;
        final MkvObjectType objType;
    
        public RecordPublishListener(HashSet<String> recordNames, String[] fields, MkvObjectType objType, DataListener listener) {
            this.listener = listener;
            this.fields = fields;
            this.pendingSub = recordNames;
            this.objType = objType;
            
            // Hooking before the first scan lets records that are published after the scan still
            // arrive through onPublish.
            Mkv.getInstance().getPublishManager().addPublishListener(this);
            Log("RecordPublishListener - publish listener hooked");
            
            // subscribe records already published
            startSubscriptions();
        }

        private void subscribeRecord(MkvRecord rec) {
            try
            {
                Log("subscribeRecord {" + rec.getName() + "}"); 
                // An empty field array subscribes the whole record.
                if (fields.length == 0) {
                    // Subscribe to the record without specifying fields
                    rec.subscribe(listener);
                } else {
                    // Subscribe the record with the provided fields
                    rec.subscribe(fields,listener);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        public void onPublish(MkvObject mkvObject, boolean start, boolean dwl) {
            
            // Names already subscribed are no longer pending, so a repeated publish does not
            // subscribe again.
            if (pendingSub.contains(mkvObject.getName()) == false) {
                return;
            }
            
            MkvObjectType pubObjType = mkvObject.getMkvObjectType();
            
            Log(String.format("onPublish pubObjType {%s} publish {%b} download {%b}", 
                    pubObjType.toString(), 
                    start,
                    dwl));
            
            // Only a publish start that is not a download, and whose object type matches, is acted
            // on. The cast below relies on that type check.
            if (start && !dwl && pubObjType.equals(objType)) { 

                pendingSub.remove(mkvObject.getName());
                subscribeRecord((MkvRecord) mkvObject);
            }
        }

        public void onPublishIdle(String component, boolean start) {
            // Each start of a publish idle rescans the publish manager for names still pending.
            if (start) {
                startSubscriptions();
            }
        }

        /* (non-Javadoc)
         * @see com.selvolix.mkv.events.MkvPublishListener#onSubscribe(com.selvolix.mkv.MkvObject)
         */
        public void onSubscribe(MkvObject mkvObject) {
        }
        
        private void startSubscriptions() {
            Iterator<String> it = pendingSub.iterator();
            String recordName;
            MkvRecord rec;
            
            while(it.hasNext()) {
                recordName = it.next();
                rec = Mkv.getInstance().getPublishManager().getMkvRecord(recordName);

                Log("startSubscriptions recordName {%s} isPublished {%s}", 
                        recordName, 
                        rec != null);
                    
                if (rec != null) {
                    // Removal goes through the iterator so the set can shrink during the scan
                    // without a ConcurrentModificationException.
                    it.remove();
                    subscribeRecord(rec);
                }
            }
        }
    }
    
    /**
     * Pending names are joined with "|", for example "{A|B} msg". Their order follows HashSet
     * iteration and is unspecified.
     */
    public void Log(String msg) {
        StringBuilder pendingStr = new StringBuilder();

        // Log only unready subscriptions
        for (String recName : pendingSub) {
            if (pendingStr.length() > 0) {
                pendingStr.append("|");
            }

            pendingStr.append(recName);
        }

        logger.add(String.format("RFRecordSubscriber> pendingSub {%s} %s", pendingStr.toString(), msg));
    }

    /**
     * Formats the arguments before delegating. A message that already contains % must use the
     * single-argument overload.
     */
    public void Log(String fmt, Object... args) {
        Log(String.format(fmt, args));
    }
}
