/*
 * Exposes MkvChain construction and publish checks through public members. The two constructors
 * that take an origin record the local component name as sender, take a fresh timestamp and mark
 * the chain private. The assertion overrides add a publish-manager lookup after the base checks.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvChain extends MkvChain {

    /**
     * Passes straight to the base constructor with unique set to false and does not set isPrivate
     * here.
     */
    public PrivateMkvChain(Mkv mkv, String name, String type) throws MkvException {
        super(mkv, name, type, false);
    }

    public PrivateMkvChain(Mkv mkv, String name, String type, boolean unique) throws MkvException {
        super(mkv, name, type, unique);
    }

    public PrivateMkvChain(Mkv mkv, String name, String orig, String type) throws MkvException {
        super(mkv, name, mkv.getProperties().getComponentName(), orig,
                type, MkvObject.nextTimeStamp(), false);
        // Only the two origin-taking constructors set this flag; the other two leave it as the
        // base constructor sets it.
        isPrivate = true;
    }

    public PrivateMkvChain(Mkv mkv, String name, String orig, String type, boolean unique)
            throws MkvException {
        super(mkv, name, mkv.getProperties().getComponentName(), orig,
                type, MkvObject.nextTimeStamp(), unique);
        isPrivate = true;
    }

    @Override
    public void assertPublish(Mkv mkv) {
        // The base check runs first, then the name lookup below.
        super.assertPublish(mkv);

        // Runs only when assertions are enabled, and compares by identity, so a different chain
        // object with the same name fails it.
        assert mkv.getPublishManager().getMkvChain(getName()) == this;
    }

    @Override
    public void assertUnpublish(Mkv mkv) {
        super.assertUnpublish(mkv);

        assert mkv.getPublishManager().getMkvChain(getName()) != this;
    }
}
