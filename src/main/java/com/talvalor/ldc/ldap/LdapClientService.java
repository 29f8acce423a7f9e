package com.talvalor.ldc.ldap;

/**
 * Contract for Ldap client provider service.
 *
 */
public interface LdapClientService {
	
	/**
	 * Lifecycle contract: start and stop may fail with a checked exception; destroy may not.
	 */
	boolean isStarted();

	void start() throws LdapClientServiceException;

	void stop() throws LdapClientServiceException;
	
	void destroy();


}
