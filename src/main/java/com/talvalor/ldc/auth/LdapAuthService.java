/*
 * Contract for an LDAP-backed service that authenticates users, resets or changes passwords and
 * sets account status. Each call returns a response object or throws LdapAuthServiceException, and
 * the service follows Lifecycle.
 */
package com.talvalor.ldc.auth;

import com.talvalor.ldc.common.lifecycle.Lifecycle;

public interface LdapAuthService extends Lifecycle {

	public LdapAuthnResponse authenticate(LdapAuthRequest ldapAuthnRequest) throws LdapAuthServiceException;
	
	public LdapPasswordResetResponse resetPassword(LdapPasswordResetRequest resetRequest) throws LdapAuthServiceException;
	
	public LdapChangePasswordResponse changePassword(LdapChangePasswordRequest changeRequest) throws LdapAuthServiceException;

	public LdapSetUserStatusResponse setUserSatus(LdapSetUserStatusRequest setUserStatusRequest) throws LdapAuthServiceException;

	/*
	 * Test LdapPool object.
	 */
	public boolean testLdapPool();
	
}
