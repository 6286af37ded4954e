package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
  * MkvObject represents a published object.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvObject {

    /**
     * static methods
     */
    public static boolean CheckIdentifier(String name) {
        // A valid identifier has 1 to 256 characters, each a letter, a digit, '.', '_', '@', '#'
        // or ':'. For example "A.B_1" passes and "a b" fails on the space.
        if (name == null || name.length() == 0 || name.length() > 256) {
            return false;
        }
        for (int i = name.length() - 1; i >= 0; i--) {
            final char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c)
                    || c == '.' || c == '_' || c == '@' || c == '#' || c == ':')) {
                return false;
            }
        }
        return true;
    }
    private static long lastTimeStamp = 0;

    /**
     * Seconds kept as an unsigned 32-bit value that strictly increases across calls. Three calls
     * within second 1000 give 1000, 1001 and 1002, so bursts can run ahead of the clock. Values
     * above 2^31-1 come back negative.
     */
    static synchronized int getTimeStamp() {
        final long now = (System.currentTimeMillis() / 1000) & 0xFFFFFFFFL;
        if (lastTimeStamp == 0 || lastTimeStamp < now) {
            lastTimeStamp = now;
        } else {
            lastTimeStamp = (lastTimeStamp + 1) & 0xFFFFFFFFL;
        }
        return (int) lastTimeStamp;
    }

    /**
     *  instance members
     */
    protected final Mkv mkv;
    protected String From;
    protected String Orig;
    protected final String Name;
    protected MkvObjectType ObjType;
    protected volatile boolean IsValid;
    protected boolean IsLocal;
    private final boolean systemPublication;
    protected boolean IsSent = false;
    /**
     * keepCache() is true while this count is positive.
     */
    protected volatile int keepCache = 0;

    /**
     * links per i manager
     */
    MkvObject obj_p;
    /**
     * Each _n field is the next link followed by one iterator: obj_n by MkvObjectListIterator,
     * type_n by MkvObjectTypeListIterator and orig_n by MkvObjectOrigListIterator. Null ends a
     * list.
     */
    MkvObject obj_n;
    MkvObject type_p;
    MkvObject type_n;
    MkvObject orig_p;
    MkvObject orig_n;
    private int local_id;
    private int remote_id;
    private int timestamp;

    /**
     * Construction of the object
     * @param name is the object name
     * @param from is the name of the organizational unit
     * @param orig is the name of the component that published this object
     * @param type is the ClassId of the object
     * @throws com.selvolix.mkv.exceptions.MkvException
     */
    MkvObject(final Mkv mkv, final String name, final String from, final String orig,
            final MkvObjectType type) throws MkvException {
        this(mkv, name, from, orig, type, getTimeStamp());
    }

    /**
     * Construction of the object with a given publish timestamp
     * @param name is the object name
     * @param from is the name of the organizational unit
     * @param orig is the name of the component that published this object
     * @param type is the ClassId of the object
     * @param timestamp is the publish timestamp
     * @throws com.selvolix.mkv.exceptions.MkvException
     */
    MkvObject(final Mkv mkv, final String name, final String from, final String orig,
            final MkvObjectType type, final int timestamp) throws MkvException {
        // Set before the null checks. The order of the equals calls and the orig guard keep this
        // line from throwing, so the check below reports the null argument.
        systemPublication = "CS".equals(from) || "CS".equals(orig) || (orig != null && orig.equals(mkv.getLastRegistrationDaemon()));
        if (name == null || from == null || orig == null || type == null) {
            throw new NullPointerException();
        }
        this.mkv = mkv;

        Name = name;
        From = from;
        Orig = orig;
        ObjType = type;
        IsValid = false;

        // Local means published by this component. Only local names are validated, and not while
        // routing or bridging.
        IsLocal = Orig.equals(mkv.getProperties().getComponentName());
        IsSent = false;
        this.timestamp = timestamp;
        if (IsLocal && !mkv.isRouting() && !mkv.isBridging()) {
            if (!CheckIdentifier(name)) {
                throw new MkvException("Invalid Identifier");
            }
        }
    }

    /**
     * These checks run only with assertions enabled, for a freshly built local object that is not
     * yet published.
     */
    void assertLocalCreation(final String name, final MkvObjectType type) {
        final String component = mkv.getProperties().getComponentName();
        assert (getName().equals(name));
        assert (getOrig().equals(component));
        assert (getFrom().equals(component));
        assert (getMkvObjectType() == type);
        assert (isLocal());
        assert (!isValid());
    }

    void assertPublish(final Mkv mkv) {
        assert (isValid());
        assert (mkv.getPublishManager().getMkvObject(getName()) == this);

    }

    void assertUnpublish(final Mkv mkv) {
        assert (!isValid());
        assert (mkv.getPublishManager().getMkvObject(getName()) != this);
    }

    boolean isSent() {
        return IsSent;
    }

    /**
     * returns the object name
     * @return a string contains the object name
     */
    public String getName() {
        return Name;
    }

    /**
     * returns the full qualified unit name
     * @return a string contains the unit name
     */
    public String getFrom() {
        return From;
    }

    /**
     * returns the object's publisher name
     * @return a string contains the object's publisher name
     */
    public String getOrig() {
        return Orig;
    }

    /**
     * returns the object type (MkvObjectType)
     * @return MkvObjectType
     */
    public MkvObjectType getMkvObjectType() {
        return ObjType;
    }

    /**
     * tells if the object is published
     * @return true if the object is published
     */
    public boolean isValid() {
        return IsValid;
    }

    /**
     * tells if this is a local object
     * @return true if the object is local
     */
    public boolean isLocal() {
        return IsLocal;
    }

    /**
     * tells if this is a system object
     * @return true if the object is of system type
     */
    public boolean isFromSystem() {
        return systemPublication;
    }

    /**
     * Publish a LocalObject
     */
    public void publish() throws MkvObjectNotLocalException, MkvException {
        // Only objects that originate from this component can be published or unpublished.
        if (!isLocal()) {
            throw new MkvObjectNotLocalException(getName());
        }
        mkv.getPublishManager().publishObject_int(this, false);
    }

    /**
     * UnPublish a LocalObject
     */
    public void unpublish() throws MkvObjectNotLocalException, MkvObjectNotAvailableException {
        if (!isLocal()) {
            throw new MkvObjectNotLocalException(getName());
        }
        mkv.getPublishManager().unpublishObject_int(this, false);
    }

    public String toString() {
        return getName();
    }

    public int hashCode() {
        return getName().hashCode();
    }

    final void setSent(final boolean isSent) {
        this.IsSent = isSent;
    }

    final int getLocal_id() {
        return local_id;
    }

    final void setLocal_id(final int local_id) {
        this.local_id = local_id;
    }

    final int getRemote_id() {
        return remote_id;
    }

    final void setRemote_id(final int remote_id) {
        this.remote_id = remote_id;
    }
    
    public final int getPublishTimeStamp(){
        return timestamp;
    }
    
    boolean keepCache(){
        return keepCache > 0;
    }
    
    public synchronized void incrKeepCache(){
        ++keepCache;
    }
    
    public synchronized void decrKeepCache(){
        --keepCache;
    }
}
