/*
 * Holds three sync settings fixed at construction: the interval, the thread limit and a
 * force-full-update flag. log() writes them at debug level.
 */
package com.talvalor.ldc.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnPremSyncConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnPremSyncConfiguration.class);

    private final int syncInterval;
    private final int maxSyncThreads;
    private final boolean forceFullUpdate;

    /**
     * OnPremSyncConfiguration constructor.
     * Creates a new OnPremSyncConfiguration Object with the parameters
     */
    public OnPremSyncConfiguration(
            int syncInterval,
            int maxSyncThreads,
            boolean forceFullUpdate
    ) throws ConfigurationException {
        // Values are stored as passed, with no range checks, so zero or negative numbers are kept.
        // The declared ConfigurationException is never thrown here.
        this.syncInterval = syncInterval;
        this.maxSyncThreads = maxSyncThreads;
        this.forceFullUpdate = forceFullUpdate;
    }


    public int getSyncInterval() {
        return syncInterval;
    }


    public int getMaxSyncThreads() {
        return maxSyncThreads;
    }


    public boolean isForceFullUpdate() {
        return forceFullUpdate;
    }


    /**
     * Print the OnPremSyncConfiguration content
     */
    public void log() {
        LOGGER.debug("   OnPremSyncConfiguration");
        LOGGER.debug("   {");
        LOGGER.debug("      syncInterval=" + syncInterval);
        LOGGER.debug("      maxSyncThreads=" + maxSyncThreads);
        LOGGER.debug("      forceFullUpdate=" + forceFullUpdate);
        LOGGER.debug("   }");
    }

}
