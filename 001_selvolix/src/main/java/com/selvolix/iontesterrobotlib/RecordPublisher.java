/*
 * Publishes, supplies and unpublishes records on the Mkv platform from test inputs. Each input is
 * converted by the record type's field type, set on an MkvSupplyBuilder for the record, and sent
 * in one supply call. The methods are synchronized on the instance, so calls through one publisher
 * do not interleave.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.tprm.util.UtilDate;
import com.selvolix.tprm.util.UtilDouble;

public class RecordPublisher {

	public synchronized void unpublishRecord( String rec_name ) throws MkvException, TPRMTesterException {	
		MkvRecord r = Mkv.getInstance().getPublishManager().getMkvRecord(rec_name);
		if( r != null ) {
			r.unpublish();
		}
	}
	
	/**
	 * Takes vs as name, value pairs; for example, ("Price","1.5") sets a REAL field to
	 * UtilDouble.valueOf("1.5"). The record must already exist or TPRMTesterException is thrown.
	 * Names with no field type, and unlisted types, are skipped.
	 */
	public synchronized void supplyRecord( String rec_name, final String... vs )
		throws TPRMTesterException,
			MkvFieldNotFoundException,
			MkvObjectNotLocalException,
			MkvObjectNotAvailableException,
			MkvTypeNotFoundException,
			MkvInvalidSupplyException {
		
		MkvRecord r = Mkv.getInstance().getPublishManager().getMkvRecord(rec_name);
		if( r == null ) {
			throw new TPRMTesterException("Record "+rec_name+" does not exist!");
		}
		
		MkvSupplyBuilder builder = new MkvSupplyBuilder(r);
		for( int i = 0; i < vs.length; i += 2 )
		{
			MkvFieldType t = r.getMkvType().getFieldType(vs[i]);
			if( t != null )
			{
				Object v = null;
				switch( t.intValue() )
				{
				case MkvFieldType.STR_code: v = vs[i+1]; break;
				case MkvFieldType.REAL_code: v = UtilDouble.valueOf(vs[i+1]); break;
				case MkvFieldType.DATE_code: v = UtilDate.Instance().getDate(vs[i+1]); break;
				// INT and TIME text goes through Integer.parseInt, so non-numeric text throws
				// NumberFormatException.
				case MkvFieldType.INT_code: case MkvFieldType.TIME_code: v = Integer.parseInt(vs[i+1]); break;				
				default:
					v = null;
					break;
				}
				
				if( v != null )					
					builder.setField(r.getMkvType().getFieldIndex(vs[i]), v);							
			}
		}
		
		r.supply(builder.getSupply());
	}

	/**
	 * Creates and publishes the record with type_name only when it is not yet known. params are
	 * matched by position, so params[i] goes to field i in the type's field order. Unlike
	 * supplyRecord, an unsupported field type throws.
	 */
	public synchronized void publishRecord( String rec_name, String type_name, Object[] params) throws MkvException, TPRMTesterException {	
		MkvRecord r = Mkv.getInstance().getPublishManager().getMkvRecord(rec_name);
		if( r == null ) {
			r = new MkvRecord(rec_name, type_name);
			r.publish();
		}
		
		MkvSupplyBuilder builder = new MkvSupplyBuilder(r);
		for (int i=0; i < params.length; i++) {
			
			MkvFieldType t = r.getMkvType().getFieldType(i);
			
			Object v = null;			
			switch (t.intValue()) {
			case MkvFieldType.STR_code: v = params[i]; break;
			case MkvFieldType.REAL_code: v = UtilDouble.valueOf(params[i]); break;
			// INT and TIME values pass through as given, whereas supplyRecord parses them from
			// text.
			case MkvFieldType.INT_code: case MkvFieldType.TIME_code: v = params[i]; break;
			case MkvFieldType.DATE_code: v = UtilDate.Instance().getDate(params[i]); break;				
			default:
				throw new TPRMTesterException("field type unsupported!");								
			}

			builder.setField(i, v);
		}
		// All fields go out in one supply, so subscribers see them in a single update.
		r.supply(builder.getSupply());
	}	
}
