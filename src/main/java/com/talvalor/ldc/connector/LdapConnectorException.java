package com.talvalor.ldc.connector;

/**
 * LdapConnectorException to wrap exception that may occur in 
 * connector activation.
 */
public class LdapConnectorException extends Exception{
    
    /**
     * A fixed serialVersionUID keeps the serialized form compatible when the class changes.
     */
    private static final long serialVersionUID = -6709045252968880181L;

    public LdapConnectorException() {
    }
    
    /**
     * Leaves the cause null so that both constructors go through Exception(String, Throwable).
     */
    public LdapConnectorException(String message) {
        this(message, null);
    }

    public LdapConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
