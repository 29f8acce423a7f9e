package com.talvalor.ldc.auth;

/**
 * Indicates an error has occurred using the ldap service.
 *
 */
public class LdapAuthServiceException extends Exception {
	private static final long serialVersionUID = -1690832353607504989L;

	public LdapAuthServiceException() {
		// nop
	}

	public LdapAuthServiceException(String message) {
		// Delegates with a null cause, so getCause() returns null for message-only exceptions.
		this(message, null);
	}

	public LdapAuthServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
