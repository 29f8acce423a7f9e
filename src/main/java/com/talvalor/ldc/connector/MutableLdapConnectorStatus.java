package com.talvalor.ldc.connector;

/**
 * This class holds the status of an LdapConnector.
 * An LdapConnector can be in ACTIVE or PASSIVE mode and 
 * be connected (or not) to an LdapServer.
 */
public class MutableLdapConnectorStatus implements LdapConnectorStatus  {
    private LdapConnectorProfile profile;
    private boolean connected;
    
    private String ldapServerIPAddress;
    private int connectionErrorReasonCode;

    /**
     * Starts PASSIVE and disconnected, with no server address and reason code 0.
     */
    public MutableLdapConnectorStatus() {
        this.profile = LdapConnectorProfile.PASSIVE;
        this.connected = false;
        this.ldapServerIPAddress = null;
        this.connectionErrorReasonCode = 0;
    }
    
    /**
     * Null is ignored, so profile is never null, which isActive relies on.
     */
    public void setProfile(LdapConnectorProfile profile) {
        if (profile == null) {
            return;
        }
        this.profile = profile;
    }
    
    /**
     * Independent of the reason code: changing the connected flag does not reset the code, and
     * setting a code does not change this flag.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * set the Ldap Server IP address.
     */
    public void setLdapServerIPAddress(String ldapServerIPAddress) {
        this.ldapServerIPAddress = ldapServerIPAddress;
    }

    /**
     * set the connection error reason code number.
     */
    public void setConnectionErrorReasonCode(int reasonCode) {
        this.connectionErrorReasonCode = reasonCode;
    }

    /**
     * Returns the current profile of this LdapConnector (ACTIVE or PASSIVE)
     */
    @Override
    public LdapConnectorProfile getProfile() {
        return this.profile;
    }

    /**
     *
     * @return true if the profile of this LdapConnector is Active.
     * @see LdapConnectorProfile
     */
    @Override
    public boolean isActive() {
        return this.profile.isActive();
    }
    
    /**
     * Returns true if the ldap connector is connected.
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * String version of the Ldap Server address.
     */
    @Override
    public String getLdapServerIPAddress() {
        return ldapServerIPAddress;
    }

    /**
     * Returns the connection error code number.
     */
    @Override
    public int getConnectionErrorReasonCode() {
        return connectionErrorReasonCode;
    }
}
