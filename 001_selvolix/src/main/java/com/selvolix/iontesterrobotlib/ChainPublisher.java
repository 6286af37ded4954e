/*
 * Edits chains from the test side. supplyChain creates a chain when the publish manager has none
 * by that name, adds records, and publishes the chain only if it created it. unpublishChain and
 * removeFromChain act only on chains the publish manager already holds and do nothing otherwise.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.exceptions.MkvException;

public class ChainPublisher {
	public synchronized void supplyChain(String chain_name,String type_name,String[] recs) throws MkvException, TPRMTesterException {
		MkvChain c = Mkv.getInstance().getPublishManager().getMkvChain(chain_name);
		
		boolean newChain = false;
		
		if (c == null) {
			newChain = true;
			c = new MkvChain(chain_name, type_name);
		}
		
		if (recs != null) {
			// Records are added inside an edit(true)/edit(false) bracket before a new chain is
			// published, so its first publication already holds them. With null recs, a new chain
			// is published empty.
			c.edit(true);
			for(int i = 0;i < recs.length;i++) {
				c.add(recs[i]);
			}
			c.edit(false);
		}
		
		if (newChain) {
			c.publish();
		}
	}
	
	public synchronized void unpublishChain(String chain_name) throws MkvException, TPRMTesterException {
		MkvChain r = Mkv.getInstance().getPublishManager().getMkvChain(chain_name);
		
		if (r != null) {
			r.unpublish();
		}
	}
	
	public synchronized void removeFromChain(String chain_name,String[] recs) throws MkvException, TPRMTesterException {
		
		MkvChain c = Mkv.getInstance().getPublishManager().getMkvChain(chain_name);
		
		if (c == null) {
			return;
		}
		
		/*  Split the chain name into its dot-separated parts */
		String[] platformIds = chain_name.split("\\.");
		
		/* should have 4 elements in list */
		if (platformIds.length != 4) {
			throw new TPRMTesterException(new StringBuilder("Not a valid chain name {").append(chain_name).append("}").toString());
		}
		
		/*  All the records to be removed must be washed names without periods */
		for(String rec : recs) {
			if (rec.indexOf('.') >= 0) {
				throw new TPRMTesterException(String.format("Record name '%s' invalid, should be washed record name without currency, table, or source.",rec));
			}
		}
		
		/*  Record prefix made of the first three parts of the chain name */
		String recPrefix = new StringBuilder(String.valueOf(platformIds[0])).append(".").append(platformIds[1]).append(".").append(platformIds[2]).append(".").toString(); 
		
		// All name checks finish before editing starts, so a rejected name leaves the chain
		// unchanged.
		c.edit(true);
		for(String rec : recs) {
			// For example, chain A.B.C.D with washed record X removes A.B.C.X.
			String recId = new StringBuilder(String.valueOf(recPrefix)).append(rec).toString();
			c.remove(recId); 
		}
		c.edit(false);
	}
}
