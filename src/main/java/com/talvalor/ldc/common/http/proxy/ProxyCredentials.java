/*
 * Read-only view of proxy credentials: an auth type and string values looked up by key.
 */
package com.talvalor.ldc.common.http.proxy;

import java.util.Set;

/**
 *
 * Defines the standard ProxyCredentials interface
 *
 */
public interface ProxyCredentials {

    public ProxyAuthType getType();
    public Set<String> getCredentialsKeys();
    public String getCredential(String key);
}
