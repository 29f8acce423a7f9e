package com.talvalor.ldc.sync;

/**
 * Reports an error in a user sync service.
 */
public class UserSyncServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserSyncServiceException(String message) {
        this(message, null);
    }

    public UserSyncServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
