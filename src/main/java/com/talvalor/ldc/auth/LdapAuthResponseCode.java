/*
 * Maps numeric LDAP result codes, given directly or pulled out of a server's error text, to
 * constants that carry a description and a Reason with its own status code. One static map keyed
 * by ldapCode, filled once when the enum loads, backs both lookups. Any code missing from the map
 * falls back to LDAP_INVALID_CREDENTIALS.
 */
package com.talvalor.ldc.auth;

import com.talvalor.ldc.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public enum LdapAuthResponseCode {

	LDAP_INVALID_CREDENTIALS(52, "Invalid Credentials", Reason.INVALID_CREDENTIALS),
	LDAP_USER_NOT_EXIST(525, "The the username is invalid", Reason.USER_NOT_EXIST),
	LDAP_NOT_PERMITTED(530, "The user is not permitted to log on at this time",
			Reason.INVALID_LOGON_HOURS),
	LDAP_RESTRICTED_TO_SPECIFIC_MACHINES(531,
			"The user is not permitted to log on from this computer", Reason.INVALID_WORKSTATION),
	LDAP_EXPIRED_PASSWORD(532, "The account password has expired", Reason.EXPIRED_PASSWORD),
	LDAP_ACCOUNT_DISABLED(533, "The account is currently disabled", Reason.ACCOUNT_DISABLED),
	LDAP_ERROR_TOO_MANY_CONTEXT_IDS(568, "the user's security context accumulated too many security IDs",
			Reason.ACCOUNT_RESTRICTION),
	LDAP_ACCOUNT_EXPIRED(701, "The user's account has expired", Reason.ACCOUNT_EXPIRED),
	LDAP_PASSWORD_MUST_CHANGE(773, "The user's account has expired", Reason.PASSWORD_MUST_CHANGE);

	/**
	 * Filled by the static block from values() and keyed by ldapCode; the nine codes are distinct,
	 * so no entry overwrites another.
	 */
	private static Map<Integer, LdapAuthResponseCode> ldapResponseCodesMap;

	public Integer ldapCode;

	private String description;

	private Reason reason;

	static {
		ldapResponseCodesMap = new HashMap<Integer, LdapAuthResponseCode>(9);
		for (LdapAuthResponseCode responseCode : values()) {
			ldapResponseCodesMap.put(responseCode.ldapCode, responseCode);
		}
	}

	/**
	 * Reason's statusCode is its own numbering, separate from ldapCode.
	 */
	public enum Reason {
		UNDEFINED(0), INVALID_REQUEST(1), INVALID_CREDENTIALS(2), ACCOUNT_DISABLED(
				3), ACCOUNT_LOCKED_OUT(4), EXPIRED_PASSWORD(5), ACCOUNT_EXPIRED(
						6), ACCOUNT_RESTRICTION(7), INVALID_LOGON_HOURS(
								8), INVALID_WORKSTATION(
										9), PASSWORD_MUST_CHANGE(10), USER_NOT_EXIST(
												11);

		Integer statusCode;

		Reason(Integer statusCode) {
			this.statusCode = statusCode;
		};

		public Integer getStatusCode() {
			return statusCode;
		}
	}

	private LdapAuthResponseCode(Integer ldapCode, String description, Reason reason) {
		this.ldapCode = ldapCode;
		this.description = description;
		this.reason = reason;
	}

	public Integer getLdapCode() {
		return ldapCode;
	}

	public String getDescription() {
		return description;
	}

	public Reason getReason() {
		return reason;
	}

	/**
	 * A null code or a code without an entry gives LDAP_INVALID_CREDENTIALS rather than null; e.g.
	 * 533 gives LDAP_ACCOUNT_DISABLED, while 49 falls back.
	 */
	public static LdapAuthResponseCode getByLdapCode(Integer ldapCode) {
		if (ldapCode == null) {
			return LDAP_INVALID_CREDENTIALS;
		}

		LdapAuthResponseCode responseCode = ldapResponseCodesMap.get(ldapCode);

		if (responseCode == null) {
			responseCode = LDAP_INVALID_CREDENTIALS;
		}
		return responseCode;
	}

	/**
	 * Parses a code only when the text contains AcceptSecurityContext; otherwise the default 2 has
	 * no map entry, so the result is LDAP_INVALID_CREDENTIALS.
	 */
	public static LdapAuthResponseCode getByErrorMessage(String auditResponseMessage) {
		if (StringUtils.isEmpty(auditResponseMessage)) {
			return LDAP_INVALID_CREDENTIALS;
		}

		String[] messageContent;
		Integer logonAuditReturnCode = 2;

		// Seems unnecessary, but there is logic in getting the Integer from the string of the error message returned by the AD LDS server.
		if (auditResponseMessage.contains(ConstantsForReasons.AD_LDS_ERROR_TYPE)) {
			messageContent = auditResponseMessage.split(",");
			for (String content : messageContent) {
				if (content.contains(ConstantsForReasons.AD_LDS_ERROR_FIELD)) {
					// Keeps only digits and dots, so " data 533" becomes "533" and maps to
					// LDAP_ACCOUNT_DISABLED; if several comma pieces contain "data", the last one
					// wins.
					String codeStr = content.replaceAll("[^\\d.]", "");
					try {
						logonAuditReturnCode = Integer.parseInt(codeStr);
					} catch (NumberFormatException e) {
						// A piece with no digits gives "", and "5.3" keeps its dot; both fail to
						// parse and reset to 2.
						logonAuditReturnCode = 2;
					}
				}
			}
		}

		LdapAuthResponseCode responseCode = ldapResponseCodesMap.get(logonAuditReturnCode);

		if (responseCode == null) {
			responseCode = LDAP_INVALID_CREDENTIALS;
		}
		return responseCode;
	}

	private static class ConstantsForReasons {

		public static final String AD_LDS_ERROR_TYPE = "AcceptSecurityContext";
		public static final String AD_LDS_ERROR_FIELD = "data";
	}

}
