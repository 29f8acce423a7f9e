package com.talvalor.ldc.ldap;

/**
 * Outcome of an LdapClient operation: whether it succeeded, with the directory's message if any.
 */
public class LdapClientResult {

    private final boolean success;
    private final String message;

    public LdapClientResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
