/*
 * Public subclass of MkvPattern whose sender-and-origin constructors mark the pattern private.
 * Publish and unpublish go straight to the publish manager with false as the second argument.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvPattern extends MkvPattern {

    public PrivateMkvPattern(String name, String type) throws MkvException {
        super(name, type);
    }

    public PrivateMkvPattern(Mkv mkv, String name, String type) throws MkvException {
        super(mkv, name, type);
    }

    public PrivateMkvPattern(Mkv mkv, String name, String from, String orig, String type,
            int ts) throws MkvException {
        super(mkv, name, from, orig, type, ts);
        // Only this constructor sets the flag; the four-argument origin form reaches it by
        // chaining, but the first two constructors do not.
        isPrivate = true;
    }

    public PrivateMkvPattern(Mkv mkv, String name, String orig, String type) throws MkvException {
        // The local component name becomes the sender and a new timestamp is taken.
        this(mkv, name, mkv.getProperties().getComponentName(), orig, type, MkvObject.nextTimeStamp());
    }

    @Override
    public void assertPublish(Mkv mkv) {
        // Adds nothing beyond the base checks.
        super.assertPublish(mkv);
    }

    @Override
    public void assertUnpublish(Mkv mkv) {
        super.assertUnpublish(mkv);
    }

    @Override
    public void publish() throws MkvObjectNotLocalException, MkvException {
        // The manager receives this pattern and false for its second argument.
        mkv.getPublishManager().publish(this, false);
    }

    @Override
    public void unpublish() throws MkvObjectNotLocalException, MkvObjectNotAvailableException {
        mkv.getPublishManager().unpublish(this, false);
    }
}
