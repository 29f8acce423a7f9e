package com.talvalor.ldc.auth;

import com.talvalor.ldc.model.AccountStatus;

/**
 * Contains the requested set user status parameters.
 *
 */
public class LdapSetUserStatusRequest {
	/**
	 * The name of the uuid attribute.
	 */
	private final String uuidAttributeName;

	/**
	 * The externalId of the user.
	 */
	private final String externalId;

	/**
	 * The dn parameter specified for this ldap entry.
	 */
	private final String dn;

	/**
	 * The status operation enum defined with values for user status.
	 */
	private final AccountStatus status;

	/**
	 * Private, so instances come only from Builder.build(). No field is validated, and any builder
	 * field never set arrives as null.
	 */
	private LdapSetUserStatusRequest(String uuidAttributeName, String externalId, String dn, AccountStatus status) {
		this.uuidAttributeName = uuidAttributeName;
		this.externalId = externalId;
		this.dn = dn;
		this.status = status;
	}

	public String getUuidAttributeName() {
		return uuidAttributeName;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getDn() {
		return dn;
	}

	public AccountStatus getStatus() {
		return status;
	}

	/**
	 * Setters return void, so each value is set in its own statement before build(). Repeated
	 * build() calls give separate requests with the current values.
	 */
	public static final class Builder {
		private String uuidAttributeName;
		private String externalId;
		private String dn;
		private AccountStatus status;

		public Builder() {
			// nop
		}

		public void setUuidAttributeName(String uuidAttributeName) {
			this.uuidAttributeName = uuidAttributeName;
		}

		public void setExternalId(String externalId) {
			this.externalId = externalId;
		}

		public void setDn(String dn) {
			this.dn = dn;
		}

		public void setStatus(AccountStatus status) {
			this.status = status;
		}

		public LdapSetUserStatusRequest build() {
			return new LdapSetUserStatusRequest(uuidAttributeName, externalId, dn, status);
		}
	}
}
