package com.talvalor.ldc.connector;

/**
 * Public interface to start LDAP connector in a thread.
 */
public interface LdapConnector extends Runnable {

    /**
     * Stops the connector.
     */
    void stop();

    /**
     * Declared separately from stop; this interface sets no order between them.
     */
    void destroy();
}
