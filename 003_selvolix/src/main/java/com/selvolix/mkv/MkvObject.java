package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Abstracts all the Mkv objects, records, functions, objects, ...
 */
@Keep
@KeepPublicClassMemberNames
public class MkvObject {

    /**
     * Each thread gets its own builder, so WashIdentifier reuses one buffer without locking. Every
     * call clears it before use.
     */
    private static ThreadLocal<StringBuilder> stringBuilderCache = new ThreadLocal<StringBuilder>() {
        protected synchronized StringBuilder createBuilder() {
            return new StringBuilder();
        }

        @Override
        protected StringBuilder initialValue() {
            return createBuilder();
        }
    };

    /**
     * Check the identifier passed is correct in MKV
     * 
     * @param name
     *            The MKV object identifier
     * @return true if the identifier is valid
     */
    public static boolean CheckIdentifier(String name) {
        // A valid identifier has 1 to 256 characters. Each one is a letter or digit as
        // Character.isLetterOrDigit defines it, so non-ASCII letters pass, or one of . _ @ # :.
        if (name == null || name.length() == 0 || name.length() > 256) {
            return false;
        }
        for (int i = name.length() - 1; i >= 0; --i) {
            final char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '_'
                    || c == '@' || c == '#' || c == ':')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Transform the identifier name into a valid MKv identifier
     * 
     * @param name
     *            The MKV object identifier
     * @return the transformed name
     */
    public static String WashIdentifier(String name) {
        stringBuilderCache.get().setLength(0);
        // Null and empty input are returned unchanged rather than washed.
        if (name == null || name.length() == 0) {
            return name;
        }

        for (int i = 0; i < name.length(); ++i) {
            final char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '_'
                    || c == '@' || c == '#' || c == ':') {
                stringBuilderCache.get().append(c);
            } else {
                // Any other character becomes its code in upper-case hex, with at least two
                // digits. For example, space (32) gives "20" and '-' gives "2D". A character above
                // 0xFF gives more digits: '€' (0x20AC) gives "20AC". The result can therefore be
                // longer than the input and may exceed the 256 limit of CheckIdentifier.
                final int ascii = (int) c;
                stringBuilderCache.get().append(String.format("%02X", ascii));
            }
        }
        return stringBuilderCache.get().toString();
    }

    private final boolean fromSystem;
    protected final Mkv mkv;
    protected String from;
    protected String orig;
    protected final String name;
    protected MkvObjectType type;
    protected volatile boolean valid;
    protected boolean local;
    protected boolean sent = false;
    /**
     * Callers adjust this through incrKeepCache/decrKeepCache, and hasKeepCache is true while it
     * is positive.
     */
    protected volatile int keepCacheCount = 0;
    protected volatile boolean unpublishing = false;
    MkvObject next;
    MkvObject previous;
    MkvObject head;
    MkvObject tail;
    MkvObject left;
    MkvObject right;

    private int localId;
    private int remoteId;

    private int publishTimeStamp;
    private static long lastTimeStamp = 0;

    // seconds since epoch as unsigned 32 bit, kept strictly increasing
    static synchronized int nextTimeStamp() {
        // Only the low 32 bits of the epoch seconds are kept. The cast on return makes values of
        // 2^31 and above negative, so the stamp must be read as unsigned.
        final long now = (System.currentTimeMillis() / 1000) & 0xFFFFFFFFL;
        // If the clock has not moved past the last stamp, the last stamp plus one is handed out
        // instead, so stamps may run ahead of the clock. For example, three calls within clock
        // second 1000 give 1000, 1001 and 1002. A call at clock 1001 then gives 1003.
        if (lastTimeStamp == 0 || lastTimeStamp < now) {
            lastTimeStamp = now;
        } else {
            lastTimeStamp = ((lastTimeStamp + 1) & 0xFFFFFFFFL);
        }
        return (int) lastTimeStamp;
    }

    protected final boolean objectSupplyFilter;

    /**
     * 
     * @param from
     *            The MkvComponent that published the object
     * @param orig
     *            The MkvComponent that owns the object
     * @param type
     *            the MkvType
     * @throws MkvException
     *             if any error occurred
     */
    MkvObject(Mkv mkv, String name, String from, String orig,
            MkvObjectType type) throws MkvException {
        this(mkv, name, from, orig, type, nextTimeStamp());
    }

    MkvObject(Mkv mkv, String name, String from, String orig,
            MkvObjectType type, int ts) throws MkvException {

        // The owner component is looked up only while Mkv runs. Otherwise fromSystem rests on the
        // names alone.
        MkvComponent component = mkv.isRunning() ? mkv.getPlatform()
                .getComponent(orig) : null;
        // objects coming from the control publisher or an entitlement server are system objects
        this.fromSystem = ("CS".equals(from) || "CS".equals(orig)
                || (orig != null && orig.equals(mkv.getLastRegistrationDaemon()))
                || (component != null && component.getType().equals(
                        "ENTITLEMENT_SERVER")));
        // This check runs after fromSystem is computed. That computation copes with a null from or
        // orig through "CS".equals and the orig null test.
        if (name == null || from == null || orig == null || type == null)
            throw new NullPointerException();
        this.mkv = mkv;
        this.name = name;
        this.from = from;
        this.orig = orig;
        this.type = type;
        this.valid = false;
        // An object is local when its owner is this component. orig is known to be non-null here.
        this.local = this.orig.equals(mkv.getProperties().getComponentName());
        this.sent = false;
        this.publishTimeStamp = ts;

        // Identifiers are validated only for locally owned objects, and not while routing or
        // bridging. Names received from other components are kept as they are.
        if (local && !mkv.isRouting() && !mkv.isBridging()) {
            if (!CheckIdentifier(name))
                throw new MkvException("Invalid Identifier");
        }
        // The supply filter is decided once, from the name, and never changes afterwards.
        this.objectSupplyFilter =  mkv.getProperties().isObjectSupplyFilter(name);
    }

    /**
     * These are assert-only checks for a new local object that has not been published yet. They
     * have no effect when assertions are disabled.
     */
    void assertOwned(String name, MkvObjectType type) {
        String component = mkv.getProperties().getComponentName();
        assert getName().equals(name);
        assert getOrig().equals(component);
        assert getFrom().equals(component);
        assert getMkvObjectType() == type;
        assert isLocal();
        assert !isValid();
    }

    void assertPublish(Mkv mkv) {
        assert isValid();
        // After publishing, the publish manager's lookup by name must return this very instance.
        assert (mkv.getPublishManager().findObject(getName(), false, false) == this);
    }

    void assertUnpublish(Mkv mkv) {
        assert (!isValid());
        // After unpublishing, the lookup must no longer return this instance.
        assert (mkv.getPublishManager().findObject(getName(), false, false) != this);
    }

    boolean isSent() {
        return sent;
    }

    /**
     * Returns the name of the object
     * 
     * @return the name of the object
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the name of the object
     * 
     * @return the name of the object
     */
    String getIdentifier() {
        return name;
    }

    /**
     * Returns the name of the MkvComponent that published the object
     * 
     * @return the name of the MkvComponent that published the object
     */
    public String getFrom() {
        return from;
    }

    /**
     * Returns the name of the MkvComponent that owns the object
     * 
     * @return the name of the MkvComponent that owns the object
     */
    public String getOrig() {
        return orig;
    }

    /**
     * Returns the type of the object
     * 
     * @return the type of the object
     */
    public MkvObjectType getMkvObjectType() {
        return type;
    }

    /**
     * Checks if the object is valid
     * 
     * @return true if the object is valid,false otherwise
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Checks if the object is owned by Mkv
     * 
     * @return true if the object is owned by Mkv,false otherwise
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * Checks if the object is owned by a full-featured control publisher
     * 
     */
    public boolean isFromSystem() {
        return fromSystem;
    }

    /**
     * Publish the Mkv object in case it is owned by Mkv
     * 
     * @throws MkvObjectNotLocalException
     *             if the object is not local
     */
    public void publish() throws MkvObjectNotLocalException, MkvException {
        if (!isLocal())
            throw new MkvObjectNotLocalException(getName());
        mkv.getPublishManager().publishObject(this, false);
    }

    /**
     * Schedule the unpublication of the Mkv Object in case it is known by Mkv
     * and is valid
     * 
     * @throws MkvObjectNotLocalException
     *             if the object is not local
     * @throws MkvObjectNotAvailableException
     *             if the object is not available
     */
    public void unpublish() throws MkvObjectNotLocalException,
            MkvObjectNotAvailableException {
        // Only records request a flush of scheduled work before they are removed.
        unpublishInternal(getMkvObjectType() == MkvObjectType.RECORD);
    }

    /**
     * Schedule the unpublication of the Mkv Object in case it is known by Mkv
     * and is valid
     * 
     * @param flush
     *            flushes the tickers
     * @throws MkvObjectNotLocalException
     *             if the object is not local
     * @throws MkvObjectNotAvailableException
     *             if the object is not available
     */
    void unpublishInternal(boolean flush) throws MkvObjectNotLocalException,
            MkvObjectNotAvailableException {
        if (!isLocal())
            throw new MkvObjectNotLocalException(getName());
        // The flag is volatile, so other threads see it set while the flush and the unpublish call
        // run.
        unpublishing = true;
        try {
            if (flush)
                mkv.scheduler.flush();
            mkv.getPublishManager().unpublishObject(this, false);
        } finally {
            unpublishing = false;
        }
    }

    /**
     * Provides a string representation of the Mkv Object
     * 
     * @return a string representation of the Mkv Object
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Calculate a Hash code for the current MkvObject
     */
    @Override
    public int hashCode() {
        // Hashing by name is consistent with the identity-based equals, because the same instance
        // always has the same name.
        return getName().hashCode();
    }

    /**
     * Checks if the two objects are equals
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    final void setSent(boolean isSent) {
        this.sent = isSent;
    }

    final int getLocalId() {
        return localId;
    }

    final void setLocalId(int local_id) {
        this.localId = local_id;
    }

    final int getRemoteId() {
        return remoteId;
    }

    final void setRemoteId(int remote_id) {
        this.remoteId = remote_id;
    }

    public final int getPublishTimeStamp() {
        return publishTimeStamp;
    }

    boolean hasKeepCache() {
        return keepCacheCount > 0;
    }

    public synchronized void incrKeepCache() {
        keepCacheCount++;
    }

    public synchronized void decrKeepCache() {
        keepCacheCount--;
    }

}
