package com.talvalor.ldc.auth;

/**
 * Contains the requested password change parameters: the user's DN, current password and new
 * password.
 */
public class LdapChangePasswordRequest {

	private final String userDN;

	private final String password;

	private final String newPassword;

	public LdapChangePasswordRequest(String userDN, String password, String newPassword) {
		super();
		this.userDN = userDN;
		this.password = password;
		this.newPassword = newPassword;
	}

	public String getUserDN() {
		return userDN;
	}

	public String getPassword() {
		return password;
	}

	public String getNewPassword() {
		return newPassword;
	}
}
