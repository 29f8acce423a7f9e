package com.talvalor.ldc.ldap;

/**
 * Exception wrapper for ldap client service checked exceptions.
 *
 */
public class LdapClientServiceException extends Exception {

    /**
     * Fixed serialization identifier; keep it unchanged so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -6709045252968880181L;

    /**
     * Constructor.
     *
     */
    public LdapClientServiceException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public LdapClientServiceException(final String message) {
        // Delegates with a null cause, so getCause() returns null for message-only instances.
        this(message, null);
    }

    /**
     * Constructor.
     * 
     * @param message   the exception message
     * @param cause     the exception cause
     */
    public LdapClientServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
