/*
 * Builds a NoOpGroupService, reading only the debug key from config and ignoring every other
 * argument.
 */
package com.talvalor.ldc.ldap;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class NoOpGroupServiceFactory implements GroupServiceFactory {

    public static final String DEBUG_PROPERTY_NAME = "debug";

    public NoOpGroupServiceFactory() {
        super();
    }

    @Override
    public GroupService create(Properties config, String baseDn,
            UnboundIdLdapConnectionPool connectionPool, boolean pagingEnabled,
            int pageSize, CancelFlag cancelFlag, Properties configMap) {

        boolean debug = false;
        String value = config.getProperty(DEBUG_PROPERTY_NAME);
        // An absent or empty value leaves debug off; otherwise only the exact, case-sensitive
        // string "true" turns it on, so "TRUE" or "yes" stay false.
        if (StringUtils.isNotEmpty(value)) {
            debug = "true".equals(value);
        }
        return new NoOpGroupService(debug);
    }


}
