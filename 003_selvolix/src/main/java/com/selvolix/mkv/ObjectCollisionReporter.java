/*
 * Records collisions between a newly received object and one already stored, and publishes a
 * system error message that classifies them. Each collision is keyed by the two source names in
 * alphabetical order plus their originators. It keeps a count, whether the object types differed,
 * and a cleared state. A message is published when a key is first seen or first becomes
 * type-different, and again when clearConnection removes entries; once the map empties, a cleared
 * message is sent instead. The collisions map also guards the shared report buffers.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Generates a system message to report objects' collisions.
 */
public class ObjectCollisionReporter {
    
    private final Mkv mkv;
    /**
     * Read once at construction from ignore_like_type_object_collisions. Any nonzero value enables
     * skipping type collisions whose checksums match.
     */
    final boolean ignoreTypeCollisions;
    /**
     * Maps a key of the form fromA,fromB,origA,origB to its entry; every access synchronizes on
     * this map.
     */
    private final HashMap<String, CollisionEntry> collisions = new HashMap<String, CollisionEntry>();

    ObjectCollisionReporter(Mkv mkv) {
        this.ignoreTypeCollisions =
            (mkv.getProperties().getIntProperty("ignore_like_type_object_collisions") != 0);

        this.mkv = mkv;
    }
    
    private String getTypeName(MkvObject obj) {
        // Pattern, chain and record objects yield their declared type, and a type object yields
        // its own name. Any other kind yields the empty string, so two such objects compare as the
        // same type.
        String n = "";
        switch (obj.getMkvObjectType().intValue()) {

            case MkvObjectType.PATTERN_code:
                n = ((MkvPattern)obj).getType();
                break;

            case MkvObjectType.CHAIN_code:
                n = ((MkvChain)obj).getType();
                break;

            case MkvObjectType.RECORD_code:
                n = ((MkvRecord)obj).getType();
                break;

            case MkvObjectType.TYPE_code:
                n = obj.getName();
                break;

            default:
                break;
        }
        return n;
    }
    
    private void recordCollision(String from, String originator, String typeName, MkvObject rtdbObj) {
        boolean toReport = false;
        String objFrom = rtdbObj.getFrom();

        // Because equal sources are dropped here, every key built below holds two distinct from
        // names.
        if (objFrom.equals(from)) {
            /* skip collisions reported for objects from the same source */
            if (mkv.checkLog(100))
                mkv.log.add(100, "Skipping notification of spurious self-collision for object {"+
                        rtdbObj.getName()+"} from {"+from+"}");
            return;
        }

        String objOriginator = rtdbObj.getOrig();
        boolean different_type =
            !getTypeName(rtdbObj).equals(typeName);
        /* generate a different key depending on the alphabetical order of the two from */
        String key = objFrom.compareTo(from) > 0 ? 
                from+","+objFrom+","+originator+","+objOriginator : objFrom+","+from+","+objOriginator+","+originator;
        // The key puts the lexically smaller source first and keeps each originator in its
        // source's position. With from "B" and objFrom "A", the key is "A,B," followed by
        // objOriginator and then originator. Swapping which object is the new one therefore yields
        // the same key.
        synchronized (collisions) {
            CollisionEntry value = collisions.get(key);

            // A new key is reported at once. An existing key is reported again only the first time
            // it becomes type-different, so repeated like-type collisions only raise the count.
            if (value == null) {
                value = new CollisionEntry();
                toReport = true;
            }
            else
                toReport = (!value.differentType && different_type);

            // differentType is sticky: once set, it stays true until the entry is removed.
            value.differentType |= different_type;
            value.count++;
            collisions.put(key, value);
        }
        if (toReport)
            reportCollisions();
    }
    
    /**
     * Entry point for a detected collision. It passes the new object's source, originator and type
     * name on to be compared against the stored object.
     */
    void onObjectCollision(MkvObject newObj, MkvObject rtdbObj) {

        /* If type "like type" functionality is enabled and new object is a
         * type with the same hash as an existing type, ignore collision */
        if ( ignoreTypeCollisions &&
             newObj.getMkvObjectType().equals(MkvObjectType.TYPE) &&
             rtdbObj.getMkvObjectType().equals(MkvObjectType.TYPE) &&
            ((MkvType)newObj).getChecksum() == ((MkvType)rtdbObj).getChecksum() ) {

            if (mkv.checkLog(100)) {
                mkv.log.add(100, "Skipping notification of duplicated type {"+
                        rtdbObj.getName()+"} from {"+newObj.getFrom()+"} chk {" +
                        ((MkvType)newObj).getChecksum() + "}");
            }
            return;
        }
        recordCollision(newObj.getFrom(), newObj.getOrig(), getTypeName(newObj), rtdbObj);
    }
    
    /**
     * Marks the given connection as cleared for the collisions it is involved in;
     * a collision is removed once both of its connections have been cleared.
     * @param connection the connection to be cleared out
     */
    void clearConnection(String connection) {
        // Each entry moves through states: clearing the first-position source sets state to 0, and
        // clearing the second sets it to 1. Clearing one side while the other side's value is
        // already set removes the entry. For key "A,B,…", clearConnection("A") sets 0 and then
        // clearConnection("B") removes the entry, whereas calling "A" twice leaves the state at 0.
        int isz, fsz;
        String[] tokens;
        synchronized (collisions) {
            isz = collisions.size();
            Iterator<Map.Entry<String, CollisionEntry>> it = collisions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CollisionEntry> e = it.next();
                tokens = e.getKey().split(",", -1);
                CollisionEntry v = e.getValue();
                if (connection.equals(tokens[0])) {
                    if (v.state == 1)
                        it.remove();
                    else
                        v.state = 0;
                }
                else if (connection.equals(tokens[1])) {
                    if (v.state == 0)
                        it.remove();
                    else
                        v.state = 1;
                }
            }
            fsz = collisions.size();
        }
        // A message is published only if entries were removed. Remaining collisions are
        // re-reported, while an empty map yields the cleared system message, and a failure to send
        // that message is ignored.
        if (isz != fsz) {
            if (fsz != 0)
                reportCollisions();
            else {
                try {
                    mkv.getPlatform().sysMessage(MkvPlatform.SYS_MESSAGE_code, CLEARED_MSG);
                } catch (MkvException e) {
                    ;
                }
            }
        }
    }
    
    /**
     * Reset the cleared state of all collisions involving connection
     * @param connection the connection to be reset
     */
    void resetConnection(String connection) {
        // Returns every collision involving the connection to the initial -1 state, so earlier
        // clearing by either side no longer counts toward removal.
        synchronized (collisions) {
            for (Map.Entry<String, CollisionEntry> e : collisions.entrySet()) {
                String[] tokens = e.getKey().split(",", -1);
                if (!tokens[0].equals(connection) && !tokens[1].equals(connection))
                    continue;

                e.getValue().state = -1;
            }
        }
    }

    private final String CLEARED_MSG = "Object collisions all cleared up.";
    private final String MSG_TOPOLOGY = "Object collisions found: platform topology should be reviewed to remove duplicated paths. ";
    private final String MSG_SOURCE_CLASH = "Object collisions found: components configuration should be checked to remove source clashes. ";
    private final String MSG_CONFLICT = "Object collisions found: components configuration should be checked to remove conflicting objects. ";
    private final String MSG_REVIEW = "Object collisions found: components configuration and platform topology should be reviewed. ";
    private final String REPORT_PREFIX = "Collision report: ";
    
    /**
     * Reused buffers for buildReport. They are only touched inside the collisions lock, which
     * serializes concurrent reports.
     */
    private final StringBuilder message = new StringBuilder();
    private final StringBuilder duplicatedPaths = new StringBuilder();
    private final StringBuilder sourceClashes = new StringBuilder();
    private final StringBuilder conflicts = new StringBuilder();

    /**
     * Produces text like "{from:A,B;orig:X,Y} " with a trailing space, which buildReport later
     * replaces with a period.
     */
    private static String formatTokens(String[] tokens) {
        return "{from:"+tokens[0]+","+tokens[1]+
              ";orig:"+tokens[2]+","+tokens[3]+"} ";
    }
    
    private String buildReport() {
        String key;
        String[] tokens;
        CollisionEntry value;
        synchronized (collisions) {
            /* if the map is empty, notification can be skipped */
            if (collisions.isEmpty())
                return "";
            duplicatedPaths.setLength(0);
            sourceClashes.setLength(0);
            conflicts.setLength(0);

            // Bit 0x01 marks a same-originator collision, 0x02 different originators with like
            // types, and 0x04 different originators with differing types. Each entry goes into
            // exactly one list.
            int v = 0;
            for (Map.Entry<String, CollisionEntry> e : collisions.entrySet()) {
                key = e.getKey();
                value = e.getValue();
                tokens = key.split(",", -1);

                if (tokens[2].equals(tokens[3])) {
                    /* same originator: possible duplicated paths */
                    v |= 0x01;
                    duplicatedPaths.append(formatTokens(tokens));
                }
                else if (!value.differentType) {
                    /* different originators, same type: competing sources */
                    sourceClashes.append(formatTokens(tokens));
                    v |= 0x02;
                }
                else {
                    /* different originators, different type */
                    conflicts.append(formatTokens(tokens));
                    v |= 0x04;
                }
            }
            message.setLength(0);

            // A single category selects its specific message. Any mix, for example v = 3 from one
            // duplicated path and one source clash, uses the review message followed by all three
            // lists in order.
            switch (v) {
                case 1:
                    /* same originator: possible duplicated paths */
                    message.append(MSG_TOPOLOGY);
                    message.append(REPORT_PREFIX);
                    message.append(duplicatedPaths);
                    break;

                case 2:
                    /* different originators, same type: competing sources */
                    message.append(MSG_SOURCE_CLASH);
                    message.append(REPORT_PREFIX);
                    message.append(sourceClashes);
                    break;

                case 4:
                    /* different originators, different type */
                    message.append(MSG_CONFLICT);
                    message.append(REPORT_PREFIX);
                    message.append(conflicts);
                    break;

                default:
                    message.append(MSG_REVIEW);
                    message.append(REPORT_PREFIX);
                    message.append(duplicatedPaths);
                    message.append(sourceClashes);
                    message.append(conflicts);
                    break;
            }
            /* overwrite trailing space */
            message.deleteCharAt(message.length()-1);
            // The map is non-empty here, so at least one formatted entry ended in a space, and
            // that space was removed before the period is appended.
            message.append(".");
            return message.toString();
        }
    }
    
    /**
     * Publishes a system message summarizing the current collisions state
     */
    void reportCollisions() {
        // buildReport returns an empty string when no collisions remain, in which case nothing is
        // sent; otherwise the message goes out as a SYS_ERROR system message.
        String message = buildReport();
        if (message.length() == 0)
            return;
        try {
            mkv.getPlatform().sysMessage(MkvPlatform.SYS_ERROR_code, message);
        } catch (MkvException e) {
            /* silently do nothing : it was a best effort */
        }
    }
}
