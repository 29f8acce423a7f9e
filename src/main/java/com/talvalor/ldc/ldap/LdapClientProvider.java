package com.talvalor.ldc.ldap;

/**
 * Defines the contract used by connector classes that can obtain an LDAP client.
 */
public interface LdapClientProvider {
    /**
     * Gets the LDAP client.
     * @return the LDAP client.
     * @throws LdapClientProviderException if the LDAP client cannot be acquired.
     */
    LdapClient getLdapClient() throws LdapClientProviderException;
}
