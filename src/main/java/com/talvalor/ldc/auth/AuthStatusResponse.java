/*
 * Outcome of an LDAP operation: it succeeded, failed or errored.
 */
package com.talvalor.ldc.auth;

public enum AuthStatusResponse {
	SUCCESS, FAILED, ERROR
}
