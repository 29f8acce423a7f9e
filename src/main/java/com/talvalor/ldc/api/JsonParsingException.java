/*
 * Checked exception with an optional message and cause; the message-only form passes a null cause.
 */
package com.talvalor.ldc.api;

public class JsonParsingException extends Exception {
    private static final long serialVersionUID = -7181414462820287891L;

    public JsonParsingException() {
    }

    public JsonParsingException(String message) {
        this(message, null /*cause*/);
    }

    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
