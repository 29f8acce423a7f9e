package com.talvalor.ldc.service;

/**
 * Reports that a service could not be registered with or looked up in a ServiceProvider.
 */
public class ServiceProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceProviderException(String message) {
        this(message, null);
    }

    public ServiceProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
