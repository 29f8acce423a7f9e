package com.talvalor.ldc.connector;

/**
 *  Interface that exposes the LDAP connector status. 
 */
public interface LdapConnectorStatus {

    LdapConnectorProfile getProfile();
    boolean isActive();
    boolean isConnected();
    String getLdapServerIPAddress();
    /**
     * No meaning is defined here. MutableLdapConnectorStatus reports 0 until a code is set.
     */
    public int getConnectionErrorReasonCode();
}
