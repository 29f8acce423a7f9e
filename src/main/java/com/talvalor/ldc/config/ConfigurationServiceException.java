package com.talvalor.ldc.config;

/**
 * Reports that the configuration service could not load or reload the configuration.
 */
public class ConfigurationServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationServiceException(String message) {
        this(message, null);
    }

    public ConfigurationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
