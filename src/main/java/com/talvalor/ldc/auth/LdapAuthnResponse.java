package com.talvalor.ldc.auth;

/**
 * Contains an Authentication Status, Reason and Message.
 *
 */
public final class LdapAuthnResponse {
	/**
	 * The status of this response, non-null.
	 */
	private final AuthStatusResponse status;

	/**
	 * The reason for the auth failure, non-null when auth status is FAILED.
	 */
	private final LdapAuthResponseCode.Reason reason;

	/**
	 * The error message associated with the auth failure, if present, 
	 * null otherwise.
	 */
	private final String message;

	/**
	 * Constructs an AuthnResponse with the specified status, reason and message.
	 *
	 * @param status The status to use. Must not be null.
	 * @param reason The reason to use. Must not be null if status is FAILED.
	 * @param message The message to use.
	 * @throws LdapAuthServiceException if status or reason is not valid.
	 */
	public LdapAuthnResponse(AuthStatusResponse status, LdapAuthResponseCode.Reason reason, String message) throws LdapAuthServiceException {
		// Status is always required; reason is required only for FAILED. SUCCESS and ERROR accept
		// a null reason.
		if (null == status) throw new LdapAuthServiceException("null AuthnStatus");
		if (status == AuthStatusResponse.FAILED && null == reason) throw new LdapAuthServiceException("Reason is null: required when Status is FAILED");

		this.status = status;
		this.reason = reason;
		// message is stored as given and may be null with any status.
		this.message = message;
	}

	/**
	 * Returns the response status, non-null.
	 * @return The response status, non-null.
	 */
	public AuthStatusResponse getStatus() {
		return status;
	}

	/**
	 * Returns the failure reason, non-null when status is FAILED.
	 * @return The failure reason, non-null when status is FAILED.
	 */
	public LdapAuthResponseCode.Reason getReason() {
		return this.reason;
	}

	/**
	 * Returns the response message, or null if there isn't one.
	 * @return The response message, or null if there isn't one.
	 */
	public String getMessage() {
		return message;
	}
}
