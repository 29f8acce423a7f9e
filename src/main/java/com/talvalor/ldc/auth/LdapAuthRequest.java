package com.talvalor.ldc.auth;

/**
 * Contains the requested authentication parameters, DN and password.
 *
 */
public class LdapAuthRequest {
	/**
	 * The username parameter specified by the application.
	 */
	private final String userDN;

	/**
	 * The user's password.
	 */
	private final String password;

	public enum AuthMethod {
		BIND, COMPARE_FIELD
	}

	public LdapAuthRequest(String userDN, String password) {
		super();
		this.userDN = userDN;
		this.password = password;
	}

	public String getUserDN() {
		return userDN;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Mutable builder whose setters return void, so calls cannot be chained. Each build() passes
	 * the current values, with null for any field never set.
	 */
	public static final class Builder {
		private String userDN;
		private String password;

		public Builder() {
			// nop
		}

		public void setUserDN(String userDN) {
			this.userDN = userDN;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public LdapAuthRequest build() {
			return new LdapAuthRequest(userDN, password);
		}
	}
}
