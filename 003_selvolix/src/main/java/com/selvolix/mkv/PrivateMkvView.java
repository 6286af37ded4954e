/*
 * View subclass for local views; each construction marks the view local.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvView extends MkvView {
/*
 * Local view class
 */
    public PrivateMkvView(Mkv mkv, String name, String from, String orig, String fieldnames[], int ts)
	throws MkvException {
	super(mkv, name, from, orig, fieldnames, ts);
	local = true;
    }

    public PrivateMkvView(final Mkv mkv, final String name,
		   final String fieldnames[]) throws MkvException {
	// Uses the default component as both source and origin, with a fresh timestamp.
	this(mkv, name, mkv.getProperties().defaultComponent, mkv.getProperties().defaultComponent, fieldnames, MkvObject.nextTimeStamp());
    }
}
