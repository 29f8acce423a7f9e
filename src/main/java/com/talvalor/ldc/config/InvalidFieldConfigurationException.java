package com.talvalor.ldc.config;

/**
 * Reports an invalid field in the fields configuration.
 */
public class InvalidFieldConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidFieldConfigurationException(String message) {
        this(message, null);
    }

    public InvalidFieldConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
