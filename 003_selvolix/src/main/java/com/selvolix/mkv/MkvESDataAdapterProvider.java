/*
 * Holds one process-wide adapter reference behind a lazily created singleton, so callers set the
 * adapter and later read it back through the same instance.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.bulkentitlements.IMkvESDataAdapter;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

/**
 * The MkvESDataAdapterProvider is responsible to provide the IMkvESDataAdapter reference.
 */
@Keep
@KeepPublicClassMembers
public class MkvESDataAdapterProvider
{
    private static MkvESDataAdapterProvider instance;
    private IMkvESDataAdapter adapter;

    public void setESDataAdapter(IMkvESDataAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Returns null until setESDataAdapter has been called.
     */
    public IMkvESDataAdapter getESDataAdapter()
    {
        return adapter;
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    public synchronized static MkvESDataAdapterProvider getInstance()
    {
        if (null == instance)
        {
            instance = new MkvESDataAdapterProvider();
        }
        return instance;
    }
}
