package com.talvalor.ldc.common.lifecycle;

/**
 * Exception which can be used to throw exception during start/stop of objects.
 *
 */
public class LifecycleException extends Exception {
    
    private static final long serialVersionUID = 3712441470124272481L;

    public LifecycleException() {
        super();
    }

    /**
     * Passes a null cause, so getCause returns null for exceptions built this way.
     */
    public LifecycleException(String message) {
        this(message, null);
    }

    public LifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
