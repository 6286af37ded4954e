package com.selvolix.mkv;

import com.selvolix.mkv.properties.MkvStringProperty;

/**
 * Passes the dRecorder configuration to the DRecorder class.
 * 
 * This class retrieves some DRecorder properties from the Mkv properties
 * and instantiates a {@link DRecorder DRecorder} for each 
 * created Mkv instance.
 */
public class DRecorderFactory implements GlobalEventListenerFactory {

	/**
     * {@inheritDoc}
     */
    public GlobalEventListener create(Mkv mkv) {
		// get properties
		MkvProperties prop = mkv.getProperties();
		// All five properties are registered with an empty default before any of them is read.
		prop.registerProperty(new MkvStringProperty("drecorderscript", "", "DRecorder file name"));
		prop.registerProperty(new MkvStringProperty("drecorderextobj", "", "Drecorder file for external objects"));
		prop.registerProperty(new MkvStringProperty("drecorderownobj", "", "Drecorder file for local objects"));
		prop.registerProperty(new MkvStringProperty("dinputscript", "", "Drecorder file for external objects (synonym of drecorderextobj)"));
		prop.registerProperty(new MkvStringProperty("dlocalscript", "", "Drecorder file for local objects (synonym of drecorderownobj"));
		
		// get values
		String all = prop.getProperty("drecorderscript");
		String ext = prop.getProperty("drecorderextobj");
		// The primary name wins; its synonym is read only when the primary is empty. For example,
		// drecorderextobj="" and dinputscript="in.txt" give ext="in.txt".
		if ("".equals(ext))
			ext = prop.getProperty("dinputscript");
		String own = prop.getProperty("drecorderownobj");
		if ("".equals(own))
			own = prop.getProperty("dlocalscript");
		
		// if all empty do not run
		if ("".equals(all) && "".equals(ext) && "".equals(own)) {
			// With all three values empty, no DRecorder is started and the caller gets null
			// instead of a listener.
			return null;
		}
		
		// run DRecorder
		DRecorder drec = new DRecorder();
		drec.start(mkv, all, ext, own);
		
		// return the instance
		return drec;
	}
}
