/*
 * Reads three on/off settings from the group service properties and builds an
 * AdLdsNestedGroupService from them, together with the connection pool, paging and cancel
 * arguments, which pass through unchanged. A setting counts as on only when its value is exactly
 * the string "true", and the reload setting is read only when caching is on. A
 * GroupServiceException from the constructor is logged and rethrown wrapped in a
 * GroupServiceFactoryException, so callers deal with only the factory exception type.
 */
package com.talvalor.ldc.ldap;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the creation of AdLdsNestedGroupService objects.
 * <p/>
 * This factory takes care of configuring and performing the necessary
 * initialization and checks on the resulting AdLdsNestedGroupService instance.
 */

public class AdLdsNestedGroupServiceFactory implements GroupServiceFactory
{

    // the properties names used directly by this factory
    public static final String DEBUG_PROPERTY_NAME = "debug";
    /**
     * Property key that turns group caching on; the reload key below only has an effect when this
     * one is exactly "true".
     */
    public static final String CACHE_ENABLED_PROPERTY_NAME = "cache-enabled";
    /**
     * Property key read only when caching is on; it becomes the cacheReloadSync argument of the
     * service.
     */
    public static final String CACHE_RELOAD_EACH_SYNC_PASS_PROPERTY_NAME = "cache-reload-each-sync-pass";

    private static final Logger LOGGER = LoggerFactory.getLogger(AdLdsNestedGroupServiceFactory.class);

    @Override
    public GroupService create(Properties config,
                               final String baseDn,
                               final UnboundIdLdapConnectionPool connectionPool,
                               final boolean pagingEnabled,
                               final int pageSize,
                               final CancelFlag cancelFlag,
                               final Properties configMap)
            throws GroupServiceFactoryException {

        // get debug config parm
        boolean debug = false;
        // The comparison is exact and case sensitive, so "TRUE" or "yes" give false, and a missing
        // or empty value leaves the default of false.
        String s = config.getProperty(DEBUG_PROPERTY_NAME);
        if (StringUtils.isNotEmpty(s)) {
            debug = "true".equals(s);
        }

        // get the cacheEnabled and cacheReloadSync properties
        boolean cacheEnabled = false;
        boolean cacheReloadSync = false;
        s = config.getProperty(CACHE_ENABLED_PROPERTY_NAME);
        if (StringUtils.isNotEmpty(s)) {
            cacheEnabled = "true".equals(s);
            if (cacheEnabled) {
                // Example: cache-enabled=false with cache-reload-each-sync-pass=true gives
                // cacheReloadSync=false, because this lookup is skipped.
                s = config.getProperty(CACHE_RELOAD_EACH_SYNC_PASS_PROPERTY_NAME);
                if (StringUtils.isNotEmpty(s)) {
                    cacheReloadSync = "true".equals(s);
                }
            }
        }
        // Messages appear only when the debug property is on and the logger also has debug level
        // enabled.
        if (debug) {
            LOGGER.debug("AdLdsNestedGroupServiceFactory: create AdLdsNestedGroupService debug = " + debug + " ,cacheEnabled = " + cacheEnabled + " ,cacheReloadSync = " + cacheReloadSync);
        }

        try {
            return new AdLdsNestedGroupService(baseDn, connectionPool, pagingEnabled, pageSize, cancelFlag, debug, cacheEnabled, cacheReloadSync);
        } catch (GroupServiceException e) {
            LOGGER.error("Error on create AdLdsNestedGroupService", e);
            // The original GroupServiceException is kept as the cause, so its stack trace stays
            // available to whoever catches the factory exception.
            throw new GroupServiceFactoryException("Error on create AdLdsNestedGroupService", e);
        }
    }
}
