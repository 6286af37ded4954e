/*
 * A predicate over an originator and a destination name. It matches only when the destination is a
 * known component of type Router or ROUTER_M, has a connection that is not a cluster connection,
 * and the originator is in the given collection.
 */
package com.selvolix.mkv;

import java.util.Collection;

public class RouterOriginFilter implements HostPairPredicate {
    private final Mkv mkv;
    /**
     * Holds the allowed originators, tested with contains and exact string equality.
     */
    private final Collection origins; // of String
    
    public RouterOriginFilter(Mkv mkv, Collection origs)
    {
        this.mkv = mkv;
        this.origins = origs;
    }
    

    public boolean matches(String originator, String where)
    {
        boolean retval = false;
        // If no component or no connection exists under this name, retval stays false.
        MkvComponent component = mkv.getPlatform().getComponent(where);
        if (component != null)
        {
            String whereComponentType = component.getType();
            
            MkvConnection conn = mkv.getPlatform().getConnectionManager().find(where);
            if(conn != null)
            {
                boolean isCluster = conn.isCluster();
                
                boolean contains = origins.contains(originator);
                
                // The type is matched case-sensitively against just these two names.
                boolean toRouter = whereComponentType.equals("Router") ||
                           whereComponentType.equals("ROUTER_M");
                
                retval = (contains && toRouter && !isCluster);
            }
        }
            
        return retval;
    }
}
