/*
 * Builds a DynamicGroupService from the group service properties. The debug and caching switches
 * are parsed with the same exact "true" rule as the other factory. The "classes" value is passed
 * on as raw text, and the comma-separated "add-group" value is trimmed into a list of extra group
 * service names. The full properties and the configMap are also handed to the service. Both
 * GroupServiceException and ConfigurationException from the constructor are logged and wrapped in
 * a GroupServiceFactoryException.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.config.ConfigurationException;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicGroupServiceFactory implements GroupServiceFactory
{
    // the properties names used directly by this factory
    public static final String DEBUG_PROPERTY_NAME = "debug";
    /**
     * Property key whose value goes to the service untouched; it can be null when the key is
     * absent.
     */
    public static final String CLASSES_PROPERTY_NAME = "classes";
    public static final String CACHE_ENABLED_PROPERTY_NAME = "cache-enabled";
    public static final String CACHE_RELOAD_EACH_SYNC_PASS_PROPERTY_NAME = "cache-reload-each-sync-pass";
    /**
     * Property key for a comma-separated list of extra group service names that
     * DynamicGroupService receives as a list.
     */
    public static final String ADD_GROUP = "add-group";

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicGroupServiceFactory.class);

    @Override
    public GroupService create(final Properties config,
                               final String baseDn,
                               final UnboundIdLdapConnectionPool connectionPool,
                               final boolean pagingEnabled,
                               final int pageSize,
                               final CancelFlag cancelFlag,
                               final Properties configMap)
            throws GroupServiceFactoryException {

        // get debug config parm
        boolean debug = false;
        String s = config.getProperty(DEBUG_PROPERTY_NAME);
        if (StringUtils.isNotEmpty(s)) {
            debug = "true".equals(s);
        }

        // get the classes config
        String classes = config.getProperty(CLASSES_PROPERTY_NAME); // todo: check for null or empty string
        String optionalGroupServices = config.getProperty(ADD_GROUP); // get optional group. For example Ad-lds-non-nested-group-service

        // Example: " a, b ,c" gives the list [a, b, c] after trimming. A missing key gives an
        // empty list. An empty value gives a single empty string, because splitting "" returns one
        // element.
        String[] groupServices = optionalGroupServices != null ? optionalGroupServices.split(",") : new String[0];
        ArrayList<String> additionalGroupServices = new ArrayList<>();
        for (int i =0;i < groupServices.length ; i++) {
            groupServices[i]= groupServices[i].trim();
            additionalGroupServices.add(groupServices[i]);
        }

        // get the cacheEnabled and cacheReloadSync properties
        boolean cacheEnabled = false;
        boolean cacheReloadSync = false;
        // The cache flags follow the same rule as in the AD-LDS factory: only the exact string
        // "true" enables them, and the reload flag is consulted only when caching is enabled.
        s = config.getProperty(CACHE_ENABLED_PROPERTY_NAME);
        if (StringUtils.isNotEmpty(s)) {
            cacheEnabled = "true".equals(s);
            if (cacheEnabled) {
                s = config.getProperty(CACHE_RELOAD_EACH_SYNC_PASS_PROPERTY_NAME);
                if (StringUtils.isNotEmpty(s)) {
                    cacheReloadSync = "true".equals(s);
                }
            }
        }
        if (debug) {
            LOGGER.debug("DynamicGroupServiceFactory: create DynamicGroupServiceFactory debug = " + debug + " ,classes = " + classes + " ,cacheEnabled = " + cacheEnabled + " ,cacheReloadSync = " + cacheReloadSync);
        }

        try {
            // The original config is passed along with the parsed values, so the service can read
            // settings this factory does not parse itself.
            return new DynamicGroupService(baseDn, connectionPool, pagingEnabled, pageSize, cancelFlag, debug, classes, cacheEnabled, cacheReloadSync,additionalGroupServices,config,configMap);
        } catch (GroupServiceException | ConfigurationException e) {
            LOGGER.error("Error on create DynamicGroupService", e);
            throw new GroupServiceFactoryException("Error on create DynamicGroupService", e);
        }
    }



}
