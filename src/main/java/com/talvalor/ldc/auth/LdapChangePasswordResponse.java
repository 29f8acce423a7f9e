package com.talvalor.ldc.auth;

import org.apache.commons.lang3.EnumUtils;

/**
 * Contains the response to a change password request.
 *
 */
public final class LdapChangePasswordResponse {
	/**
	 * The status of this response, non-null.
	 */
	private final AuthStatusResponse status;

	/**
	 * The reason for the change password failure, non-null when auth status is FAILED.
	 */
	private final Reason reason;

	/**
	 * The error message associated with the change password failure, if present, 
	 * null otherwise.
	 */
	private final String message;

	/**
	 * All possible reasons for a chage password Request.
	 */
	public enum Reason {
		/**
		 * Only these three names also exist in LdapAuthResponseCode.Reason. The converting
		 * constructor maps every other auth reason to UNDEFINED.
		 */
		UNDEFINED(0), INVALID_REQUEST(1), INVALID_CREDENTIALS(2);

		Integer statusCode;

		Reason(Integer statusCode) {
			this.statusCode = statusCode;
		};

		public Integer getStatusCode() {
			return statusCode;
		}
	}

	/**
	 * Constructs an ChangePasswordResponse with the specified status, reason and message.
	 *
	 * @param status The ChangePassword status to use. Must not be null.
	 * @param reason The change password reason to use. Must not be null if status is FAILED.
	 * @param message The message to use.
	 * @throws LdapAuthServiceException if status or reason is not valid.
	 */
	public LdapChangePasswordResponse(AuthStatusResponse status, Reason reason, String message) throws LdapAuthServiceException {
		if (null == status) throw new LdapAuthServiceException("null change password Status");
		if (status == AuthStatusResponse.FAILED && null == reason) throw new LdapAuthServiceException("Reason is null: required when Status is FAILED");

		this.status = status;
		this.reason = reason;
		this.message = message;
	}

	/**
	 * Constructs an ChangePasswordResponse out of AuthnResponse
	 *
	 * @param ldapAuthnResponse The ChangePassword status to use. Must not be null.
	 * @throws LdapAuthServiceException if status or reason is not valid.
	 */
	public LdapChangePasswordResponse(LdapAuthnResponse ldapAuthnResponse) throws LdapAuthServiceException {
		// The status is looked up by name. A null response or null status throws
		// NullPointerException here rather than LdapAuthServiceException.
		if (EnumUtils.isValidEnum(AuthStatusResponse.class, ldapAuthnResponse.getStatus().name())) {
			status = AuthStatusResponse.valueOf(ldapAuthnResponse.getStatus().name());
			if (status == AuthStatusResponse.FAILED && ldapAuthnResponse.getReason() == null)
				throw new LdapAuthServiceException("Reason is null: required when Status is FAILED");
			// A null reason stays null. This only happens for non-FAILED statuses, since FAILED
			// with no reason was rejected just above.
			if (ldapAuthnResponse.getReason() == null) {
				reason = null;
			} else if (EnumUtils.isValidEnum(Reason.class, ldapAuthnResponse.getReason().name())) {
				reason = Reason.valueOf(ldapAuthnResponse.getReason().name());
			} else {
				reason = Reason.UNDEFINED;
			}
			message = ldapAuthnResponse.getMessage();
		} else {
			throw new LdapAuthServiceException("invalid change password Status");
		}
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
