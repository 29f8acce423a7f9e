/*
 * Checked exception declared by ApiClient methods and thrown by response constructors; the
 * message-only form passes a null cause.
 */
package com.talvalor.ldc.api;

public class ApiClientException extends Exception {
    private static final long serialVersionUID = -6707048252168280388L;

    public ApiClientException() {
    }

    public ApiClientException(String message) {
        this(message, null /*cause*/);
    }

    public ApiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
