package com.selvolix.mkv;

/**
 * Distributed Recorder Factory.
 */
public class DRecorderFactory implements GlobalEventListenerFactory
{
    /**
     * Create a DRecorder instance.
     *
     * @param mkv The DRecorder owner.
     * @return DRecorder instance, or null if no recorder property is set
     */
    public GlobalEventListener create(Mkv mkv)
    {
        MkvProperties prop = mkv.getProperties();
        
        String all = prop.getProperty("DRECORDERSCRIPT");
        String ext = prop.getProperty("DRECORDEREXTOBJ");
        // DRECORDEREXTOBJ wins and DINPUTSCRIPT is read only when it is unset. DRECORDEROWNOBJ and
        // DLOCALSCRIPT below follow the same rule.
        if(ext == null)
            ext = prop.getProperty("DINPUTSCRIPT");
        String own = prop.getProperty("DRECORDEROWNOBJ");
        if(own == null)
            own = prop.getProperty("DLOCALSCRIPT");
            
        // Any one setting starts a recorder. With none, null means no listener is added.
        if(all != null || ext != null || own != null)
        {
            DRecorder drec = new DRecorder();
            drec.start(mkv, all, ext, own);
            return drec;
        }
        else
        {
            return null;
        }
    }
}
