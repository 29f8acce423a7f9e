/*
 * A checked exception with a message and an optional cause. The one-argument constructor passes a
 * null cause.
 */
package com.talvalor.ldc.config;

/**
 * Reports an invalid or unreadable connector configuration.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        this(message, null);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
