/*
 * Record subclass for locally created records, with publish and unpublish self-checks that only
 * run when assertions are enabled.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvRecord extends MkvRecord {
/*
 * Local record class
 */
    public PrivateMkvRecord(final Mkv mkv, final String name, final String type_name)
	    throws MkvException {
	super(mkv, name, type_name);
    }
    
    public PrivateMkvRecord(final String name, final String type_name)
	    throws MkvException {
	// Uses the shared instance from Mkv.getInstance().
	super(Mkv.getInstance(), name, type_name);
    }

    public PrivateMkvRecord(Mkv mkv, String name, String orig, String type_name)
	    throws MkvException {
	// Uses this component as the source, the given origin and a fresh timestamp. Of the three
	// constructors, only this one marks the record local.
	super(mkv, name, mkv.getProperties().getComponentName(), orig, type_name, MkvObject.nextTimeStamp());
	local = true;
    }

    @Override
    public void assertPublish(Mkv mkv) {
	super.assertPublish(mkv);
	// After publishing, the publish manager must map this name to this very instance; after
	// unpublishing, it must not.
	assert mkv.getPublishManager().getMkvRecord(getName()) == this;
    }
 
    @Override
    public void assertUnpublish(Mkv mkv) {
	super.assertUnpublish(mkv);
	assert mkv.getPublishManager().getMkvRecord(getName()) != this;
    }
    
}
