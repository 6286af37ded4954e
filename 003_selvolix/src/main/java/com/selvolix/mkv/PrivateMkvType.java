/*
 * Type subclass for locally defined types. It adds assertion-only checks that a created type
 * matches its definition and is registered after publish or gone after unpublish.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.BitMaskUtil;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvType extends MkvType {
/*
 * Local type class
 */
    public PrivateMkvType(final Mkv mkv, final String name,
                   final String[] fieldnames, final MkvFieldType[] fieldtypes)
	throws MkvException {
	 super(mkv, name, fieldnames, fieldtypes);
    }
    
    public PrivateMkvType(final String name, final String[] fieldnames,
				    final MkvFieldType[] fieldtypes)
	throws MkvException {
	super(Mkv.getInstance(), name, fieldnames, fieldtypes);
    }

    public PrivateMkvType(Mkv mkv, String name, String orig, String[] fieldnames, MkvFieldType[] fieldtypes) throws MkvException {
	// Uses this component's name as the source, the given origin, a fresh timestamp and false as
	// the last argument. Only this constructor marks the type local.
	super(mkv, name, mkv.getProperties().getComponentName(), orig, fieldnames, fieldtypes, MkvObject.nextTimeStamp(), false);
	local = true;
    }

    /**
     * For n fields, checks that bits 0..n-1 of the all-fields mask are set and that name and index
     * lookups agree with both arrays. It then checks that the next 65 bits are clear, so 3 fields
     * means bits 0-2 set and bits 3-67 clear.
     */
    public void assertLocalCreation(Mkv mkv, String name, String fieldnames[], MkvFieldType fieldtypes[]) {
	assertOwned(name, MkvObjectType.TYPE);
    
	int allfiledmask[] = getAllFieldsMask();

	try {
	    int j, i = fieldnames.length;
	    for(j = 0; j < i; ++j) {
		assert BitMaskUtil.isSet(allfiledmask, j);
		assert getFieldIndex(fieldnames[j]) == j;
		assert getFieldType(fieldnames[j]) == fieldtypes[j];
		assert getFieldType(j) == fieldtypes[j];
	    }
	    
	    for(i = i + 64 + 1; j < i; ++j) {
		assert !BitMaskUtil.isSet(allfiledmask, j);
	    }
	} finally {
	     // The mask comes from a pool and goes back in finally, even when an assertion fails.
	     IntArrayPool.release(allfiledmask);
	}

    }

    @Override
    public void assertPublish(Mkv mkv) {
	super.assertPublish(mkv);
	assert mkv.getPublishManager().getMkvType(getName()) == this;
    }
 
    @Override
    public void assertUnpublish(Mkv mkv) {
	super.assertUnpublish(mkv);
	assert mkv.getPublishManager().getMkvType(getName()) != this;
    }
}
