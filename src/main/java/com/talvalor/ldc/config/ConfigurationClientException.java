package com.talvalor.ldc.config;

/**
 * Exception which can be used to report that an error in the configuration client has occurred.
 *
 */
public class ConfigurationClientException extends Exception {
    
    private static final long serialVersionUID = 5704048152168204385L;

    public ConfigurationClientException() {
        super();
    }

    public ConfigurationClientException(String message) {
        // Passes a null cause, so getCause returns null for exceptions built this way.
        this(message, null);
    }

    public ConfigurationClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
