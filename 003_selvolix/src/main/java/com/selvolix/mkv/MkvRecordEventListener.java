/*
 * A publish listener that also gets a callback carrying a published record's name.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvPublishListener;

interface MkvRecordEventListener extends MkvPublishListener {
	
	void onRecordPublished(String recordName);

}
