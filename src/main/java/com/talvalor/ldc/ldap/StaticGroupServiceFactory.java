/*
 * Turns a group service config into the arguments of a StaticGroupService and combines them with
 * the connection pool, base DN, paging and cancel settings it is given. Each boolean key is on
 * only when its value is exactly "true". A failure while constructing the service is logged and
 * rethrown as GroupServiceFactoryException.
 */
package com.talvalor.ldc.ldap;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticGroupServiceFactory implements GroupServiceFactory {

    public static final String DEBUG_PROPERTY_NAME = "debug";

    public static final String CLASSES_PROPERTY_NAME = "classes";

    public static final String CACHE_ENABLED_PROPERTY_NAME = "cache-enabled";

    public static final String CACHE_RELOAD_EACH_SYNC_PASS_PROPERTY_NAME = "cache-reload-each-sync-pass";

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticGroupServiceFactory.class);

    public StaticGroupServiceFactory() {
        super();
    }

    @Override
    public GroupService create(Properties config, String baseDn,
            UnboundIdLdapConnectionPool connectionPool, boolean pagingEnabled,
            int pageSize, CancelFlag cancelFlag, Properties configMap) throws GroupServiceFactoryException {
        boolean debug = false;
        String value = config.getProperty(DEBUG_PROPERTY_NAME);
        if (StringUtils.isNotEmpty(value)) {
            debug = "true".equals(value);
        }
        
        // May be null when the key is absent; it is passed to StaticGroupService unchanged.
        String classes = config.getProperty(CLASSES_PROPERTY_NAME);
        boolean cacheEnabled = false;
        boolean cacheReloadSync = false;
        value = config.getProperty(CACHE_ENABLED_PROPERTY_NAME);
        // The reload-each-pass key is read only when caching is on, so cache-enabled=false with
        // cache-reload-each-sync-pass=true still yields cacheReloadSync false.
        if (StringUtils.isNotEmpty(value)) {
            cacheEnabled = "true".equals(value);
            if (cacheEnabled) {
                value = config.getProperty(CACHE_RELOAD_EACH_SYNC_PASS_PROPERTY_NAME);
                if (StringUtils.isNotEmpty(value)) {
                    cacheReloadSync = "true".equals(value);
                }
            }
        }

        // Gated by this config's debug flag as well as the logger level, so the summary appears
        // only when debug=true and the logger also allows debug output.
        if (debug) {
            LOGGER.debug("StaticGroupServiceFactory: create StaticGroupServiceFactory" +
                        " debug = " + debug +
                        " ,classes = " + classes +
                        " ,cacheEnabled = " + cacheEnabled +
                        " ,cacheReloadSync = " + cacheReloadSync);
        }
        // Wrapping keeps the factory's declared exception type and keeps the original as the
        // cause.
        try {
            return new StaticGroupService(baseDn, connectionPool, pagingEnabled,
                    pageSize, cancelFlag, debug, classes, cacheEnabled, cacheReloadSync);
        } catch (GroupServiceException e) {
            String msg = "Error on create StaticGroupService";
            LOGGER.error(msg, e);
            throw new GroupServiceFactoryException(msg, e);
        }
    }
}
