package com.talvalor.ldc.api.users;

/**
 * Indicates an error has occurred using the Users Api.
 *
 */
public class UsersApiException extends Exception {
	private static final long serialVersionUID = -6709045252968880181L;

	public UsersApiException() {
		// nop
	}

	public UsersApiException(String message) {
		// Delegates with a null cause, so getCause() returns null for message-only exceptions.
		this(message, null);
	}

	public UsersApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
