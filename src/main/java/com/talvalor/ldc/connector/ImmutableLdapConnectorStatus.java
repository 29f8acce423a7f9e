/*
 * Read-only view over another LdapConnectorStatus. Each getter delegates to the wrapped object, so
 * the view reflects changes made through that object but adds no setters of its own.
 */
package com.talvalor.ldc.connector;

/**
 *  Makes a LdapConnectorStatus read-only. 
 *  To be used to wrap the mutable implementation.
 * 
 *  @see MutableLdapConnectorStatus
 */
public class ImmutableLdapConnectorStatus implements LdapConnectorStatus {
    private final LdapConnectorStatus ldapConnectorStatus;

    public ImmutableLdapConnectorStatus(LdapConnectorStatus ldapConnectorStatus) {
        // Rejecting null here means the delegating getters need no null check of their own.
        if (ldapConnectorStatus == null) {
            throw new IllegalArgumentException("null LdapConnectorStatus");
        }
        this.ldapConnectorStatus = ldapConnectorStatus;
    }

    @Override
    public LdapConnectorProfile getProfile() {
        return this.ldapConnectorStatus.getProfile();
    }

    @Override
    public boolean isActive() {
        return this.ldapConnectorStatus.isActive();
    }

    @Override
    public boolean isConnected() {
        return this.ldapConnectorStatus.isConnected();
    }

    @Override
    public String getLdapServerIPAddress() {
        return ldapConnectorStatus.getLdapServerIPAddress();
    }

    @Override
    public int getConnectionErrorReasonCode() {
        return ldapConnectorStatus.getConnectionErrorReasonCode();
    }
}
