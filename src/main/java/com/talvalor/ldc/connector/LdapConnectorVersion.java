/*
 * Singleton Version that describes the LDAP connector from fixed constants. The version string is
 * built once, when the single instance is created, and is returned unchanged afterwards.
 */
package com.talvalor.ldc.connector;

import com.talvalor.ldc.common.version.Version;

/**
 * 
 * Implementation of Version for LdapConnector
 */
public final class LdapConnectorVersion implements Version {
    /**
     * It can be declared above the constants the constructor reads, because they are compile-time
     * constants and their values are known whatever the order. The private constructor means
     * getInstance always returns this one object.
     */
    private static final Version INSTANCE = new LdapConnectorVersion();
    
    private static final String NAME = "LdapConnector";
    private static final String DESC = "OneLogin LDAP Directory Connector";
    private static final String TYPE = "";
    private static final String BUILD_DATE = "Mar 8, 2021 17:22:00";
    private static final int MAJOR_VERSION = 2;
    private static final int MINOR_VERSION = 3;
    private static final int PATCH_NUMBER = 21;

    // Generated
    private String version = null;

    private LdapConnectorVersion() {
        // Joins the major, minor and patch numbers with dots, giving 2.3.21, then appends TYPE
        // with no separator.
        StringBuffer versionBuffer = new StringBuffer(32);
        versionBuffer.append(MAJOR_VERSION).append(".");
        versionBuffer.append(MINOR_VERSION).append(".");
        versionBuffer.append(PATCH_NUMBER);
        versionBuffer.append(TYPE);
        version = versionBuffer.toString(); 
    }

    public static final Version getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    @Override
    public int getPatchNumber() {
        return PATCH_NUMBER;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getBuildDate() {
        return BUILD_DATE;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
