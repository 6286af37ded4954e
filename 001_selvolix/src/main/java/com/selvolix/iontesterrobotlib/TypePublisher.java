/*
 * Publishes and unpublishes record types on the publish manager, optionally with a pattern that
 * binds a record-name prefix to the type. publishType turns a flat list of code/name pairs into
 * field arrays. The WithPattern methods pair the type and pattern calls: the type is published
 * before its pattern and unpublished after it. All public methods synchronize on the instance.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvPattern;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

public class TypePublisher {

	public synchronized void unpublishType(String type_name) throws TPRMTesterException, MkvException{
		MkvType t = Mkv.getInstance().getPublishManager().getMkvType(type_name);
		if (t != null )
			t.unpublish();
	}
	
	
	/**
	 * Fails if the type already exists; an empty params array publishes nothing.
	 */
	public synchronized void publishType(String type_name, String[] params) throws TPRMTesterException, MkvException{
		MkvType type = Mkv.getInstance().getPublishManager().getMkvType(type_name);
		
		if (type != null )
			throw new TPRMTesterException("type " + type_name + " exist!" );
		
		if (params.length > 0){

			// L ends at the index of the last empty string, so only the pairs before it are read;
			// with no empty string, all params are read.
			int L = params.length;
			for (int i=0;i<params.length;i++){
				if (params[i].equals(""))
					L=i;
			}
			
			// The arrays are sized from L, one slot per pair read. For example, 6
			// params with L=4 gives arrays of 2, all of which are filled.
			String [] fnames = new String[(L+1)/2];
			MkvFieldType[] ftypes = new MkvFieldType[(L+1)/2];
			
			// Even positions hold a one-letter type code and the next position holds the field
			// name. For {"S","Name","I","Qty"} this gives field Name as STR and field Qty as INT.
			// Any other code throws before anything is published.
			for (int i=0;i<L;i+=2){
				String s_type = params[i];
				String s_name = params[i+1];
				MkvFieldType fieldType = null;
				if (s_type.equals("S"))
					fieldType = MkvFieldType.STR;
				else if (s_type.equals("I"))
					fieldType = MkvFieldType.INT;
				else if (s_type.equals("D"))
					fieldType = MkvFieldType.DATE;
				else if (s_type.equals("T"))
					fieldType = MkvFieldType.TIME;
				else if (s_type.equals("R"))
					fieldType = MkvFieldType.REAL;
				else
					throw new TPRMTesterException("Field Type " + s_type + " unknown!");
				fnames[i/2] = s_name;
				ftypes[i/2] = fieldType;
			}

			type = new MkvType(type_name, fnames, ftypes);
			type.publish();
		}
		
		
	}
	
	private void unpublishPattern(String recordPrefix) throws TPRMTesterException{
		try {
			MkvPattern pattern = Mkv.getInstance().getPublishManager().getMkvPattern(recordPrefix);
			if (pattern != null){
				pattern.unpublish();
			}
		} catch (MkvException e) {
			// The MkvException is replaced by this one, so its own message is not passed on.
			throw new TPRMTesterException("Type Pattern " + recordPrefix + " cannot be unpublished!" );
			
		}
	}
	
	public synchronized void unpublishTypeWithPattern(String typeName, String recordPrefix) throws TPRMTesterException, MkvException{
		unpublishPattern(recordPrefix);
		unpublishType(typeName);
	}
	
	
	public synchronized void publishTypeWithPattern(String typeName, String recordPrefix, String[] params) throws TPRMTesterException, MkvException{
		publishType(typeName, params);
		publishPattern(typeName, recordPrefix);
	}
	
	private void publishPattern(String typeName, String recordPrefix) throws TPRMTesterException{
		try {
			MkvPattern pattern = new MkvPattern(recordPrefix, typeName);
			pattern.publish();
		} catch (MkvException e) {
			throw new TPRMTesterException("Type Pattern " + recordPrefix + " cannot be published!" );
		}		
	}
	

}
