package com.talvalor.ldc.auth;

/**
 * Contains the requested password reset parameters, email and password.
 *
 */
public class LdapPasswordResetRequest {
	/**
	 * The dn parameter specified for this ldap entry.
	 */
	private final String dn;

	/**
	 * The email parameter specified by the application, for the ldap entry.
	 */
	private final String email;

	/**
	 * The user's new password.
	 */
	private final String newPassword;

	/**
	 * dn, email and newPassword are stored as given, with no null or empty checks.
	 */
	public LdapPasswordResetRequest(String dn, String email, String newPassword) {
		this.dn = dn;
		this.email = email;
		this.newPassword = newPassword;
	}

	public String getDn() {
		return dn;
	}

	public String getEmail() {
		return email;
	}

	public String getNewPassword() {
		return newPassword;
	}

	/**
	 * Mutable builder with void setters. Any field never set reaches the request as null.
	 */
	public static final class Builder {
		private String dn;
		private String email;
		private String newPassword;

		public Builder() {
			// nop
		}

		public void setDn(String dn) {
			this.dn = dn;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setNewPassword(String newPassword) {
			this.newPassword = newPassword;
		}

		public LdapPasswordResetRequest build() {
			return new LdapPasswordResetRequest(dn, email, newPassword);
		}
	}
}
