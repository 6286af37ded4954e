/*
 * Registers the DRecorder script properties and, when at least one script name resolves to a
 * non-empty value, starts a Recorder and returns it as the global event listener; otherwise it
 * returns null. The external-object and local-object names fall back to their synonym properties.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.properties.MkvStringProperty;

public class DRecorderFactory implements GlobalEventListenerFactory {

    @Override
    public GlobalEventListener create(Mkv mkv) {

        MkvProperties prop = mkv.getProperties();
        prop.registerProperty(new MkvStringProperty(
                "drecorderscript", "", "DRecorder file name"));
        prop.registerProperty(new MkvStringProperty(
                "drecorderextobj", "", "Drecorder file for external objects"));
        prop.registerProperty(new MkvStringProperty(
                "drecorderownobj", "", "Drecorder file for local objects"));
        prop.registerProperty(new MkvStringProperty(
                "dinputscript", "", "Drecorder file for external objects (synonym of drecorderextobj)"));
        prop.registerProperty(new MkvStringProperty(
                "dlocalscript", "", "Drecorder file for local objects (synonym of drecorderownobj"));

        String all = prop.getProperty("drecorderscript");
        String ext = prop.getProperty("drecorderextobj");

        /* fall back to the synonym properties */
        if ("".equals(ext)) {
            // The synonym is read only when the primary property is empty, so a value in
            // drecorderextobj takes precedence over dinputscript; the same applies to
            // drecorderownobj and dlocalscript.
            ext = prop.getProperty("dinputscript");
        }
        String own = prop.getProperty("drecorderownobj");
        if ("".equals(own)) {
            own = prop.getProperty("dlocalscript");
        }
        // The recorder is skipped only when all three resolved names, after the synonym fallback,
        // are empty.
        if ("".equals(all) &&
            "".equals(ext) &&
            "".equals(own)) {
            return null;
        }
        Recorder drec = new Recorder();
        drec.start(mkv, all, ext, own);
        return drec;
    }
}
