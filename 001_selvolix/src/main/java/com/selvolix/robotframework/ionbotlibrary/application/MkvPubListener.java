/*
 * Publish listener MkvApplication installs on each start to detect the idle event of the component
 * it waits for. onPublishIdle compares the event's component, case-insensitively, with the
 * application's wait name; a start event sets idle and calls notifyIdle, which releases the
 * startup wait, and an end event clears idle. Other publish callbacks do nothing.
 */
package com.selvolix.robotframework.ionbotlibrary.application;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.robotframework.ionbotlibrary.base.IonBotLogFactory;

public class MkvPubListener implements MkvPublishListener {
    
    private static final String LOGGER_KEY = "MkvPubListener";
    private boolean idle;
    private MkvApplication application=null;
    
    private final ILogger logger;
    
    public MkvPubListener(MkvApplication application) {
        this(new IonBotLogFactory().createLogger(), application);
    }
    
    public MkvPubListener(ILogger logger, MkvApplication application) {
        this.logger = logger;
        idle=false;
        this.application=application;
    }

    @Override
    public void onPublish(MkvObject mkvObject, boolean pub_unpub, boolean dwl) {
    }

    @Override
    public void onPublishIdle(String component, boolean start) {
        // Read on every event, so a name set after this listener exists still applies.
        String compname=application.getWaitCompName();
        if(compname.equalsIgnoreCase(component))
        {
            logger.key(LOGGER_KEY)
                    .action("PUBLISH_IDLE Event")
                    .token("Component", component)
                    .token("Start", start)
                    .end();
            
            if(start == true)
            {
                // Each start event releases another permit, so repeated idle starts add permits
                // instead of replacing them.
                idle = true;
                //Need to have someone in the OMS that can call the "release" method when IDLE arrives 
                application.notifyIdle();
            }
            else
            {
                idle = false;
            }
        }
    }

    @Override
    public void onSubscribe(MkvObject mkvObject) {   
    }
    
    public boolean getIsIdle(){
        return idle;
    }
}
