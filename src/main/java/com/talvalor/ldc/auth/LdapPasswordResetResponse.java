package com.talvalor.ldc.auth;

/**
 * Contains the response to a password reset request.
 *
 */
public final class LdapPasswordResetResponse {
	/**
	 * The status of this response, non-null.
	 */
	private final AuthStatusResponse status;

	/**
	 * The reason for the auth failure, non-null when auth status is FAILED.
	 */
	private final Reason reason;

	/**
	 * The error message associated with the auth failure, if present, 
	 * null otherwise. Message is sometimes available when Reason is UNKNOWN.
	 */
	private final String message;

	/**
	 * All possible reasons for a password reset Request.
	 */
	public enum Reason {
		/**
		 * The existing password specified in the request is invalid.
		 */
		EXISTING_PASSWORD_DOESNT_MATCH,

		/**
		 * The new password specified is is invalid from security standpoint.
		 */
		NEW_PASSWORD_INVALID,

		/**
		 * The password digest algorithm is not recognized.
		 */
		UNKNOWN_DIGEST_ALGORITHM,

		/**
		 * The user you're requested a password reset for doesn't exist in AD.
		 */
		USER_NOT_EXIST,
		
		/**
		 * The provided password does not match existing password.
		 */
		INVALID_CREDENTIALS,

		/**
		 * Reason is unknown. This mostly arises when status is ERROR.
		 */
		UNKNOWN
	}

	/**
	 * Constructs an PasswordResetResponse with the specified status, reason and message.
	 *
	 * @param status The PaswordReset status to use. Must not be null.
	 * @param reason The password reset reason to use. Must not be null if status is FAILED.
	 * @param message The message to use.
	 * @throws LdapAuthServiceException if status or reason is not valid.
	 */
	public LdapPasswordResetResponse(AuthStatusResponse status, Reason reason, String message) throws LdapAuthServiceException {
		// Status is always required; reason is required only for FAILED. An ERROR response may
		// therefore carry a null reason instead of UNKNOWN.
		if (null == status) throw new LdapAuthServiceException("null reset password Status");
		// Only FAILED is checked, so a SUCCESS response with a non-null reason is still accepted
		// as given.
		if (status == AuthStatusResponse.FAILED && null == reason) throw new LdapAuthServiceException("Reason is null: required when Status is FAILED");

		this.status = status;
		this.reason = reason;
		// message is stored without checks and may be null with any status.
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
	public Reason getReason() {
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
