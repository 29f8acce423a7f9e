package com.talvalor.ldc.auth;

/**
 * Uses its own Status enum, not AuthStatusResponse. The two share constant names but are distinct
 * types and cannot be passed for each other.
 */
public final class LdapSetUserStatusResponse {
	/**
	 * The status of this response, non-null.
	 */
	private final Status status;

	/**
	 * The reason for the auth failure, non-null when status is FAILED.
	 */
	private final Reason reason;

	/**
	 * The error message associated with the auth failure, if present, 
	 * null otherwise. Message is sometimes available when Reason is UNKNOWN.
	 */
	private final String message;

	/**
	 * All possible status for response to status request.
	 */
	public enum Status {
		SUCCESS, FAILED, ERROR
	}

	/**
	 * All possible reasons for Failed status in response to status request.
	 */
	public enum Reason {
		/**
		 * The user you requested status change for doesn't exist in AD.
		 */
		USER_NOT_EXIST,

		/**
		 * The password policy for this enterprise excludes supporting this status.
		 */
		PASSWORD_POLICY_UNAVAILALE,

		/**
		 * The requested status is not recognized.
		 */
		UNKNOWN_STATUS,

		/**
		 * Reason is unknown. This mostly arises when status is ERROR.
		 */
		UNKNOWN
	}

	/**
	 * Constructs an SetUserStatusResponse with the specified status, reason and message.
	 *
	 * @param status The SetUserStatus status to use. Must not be null.
	 * @param reason The SetUserStatus reason to use. Must not be null if status is FAILED.
	 * @param message The message to use.
	 * @throws LdapAuthServiceException if status or reason is not valid.
	 */
	public LdapSetUserStatusResponse(Status status, Reason reason, String message) throws LdapAuthServiceException {
		// Status is always required; reason is required only for FAILED. SUCCESS and ERROR may
		// carry a null reason, and message is stored unchecked.
		if (null == status) throw new LdapAuthServiceException("null set user status Status code");
		if (status == Status.FAILED && null == reason) throw new LdapAuthServiceException("Reason is null: required when Status is FAILED");

		this.status = status;
		this.reason = reason;
		this.message = message;
	}

	/**
	 * Returns the response status, non-null.
	 * @return The response status, non-null.
	 */
	public Status getStatus() {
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
