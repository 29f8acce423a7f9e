package com.talvalor.ldc.common.http.proxy;

/**
 * Defines the standard ProxyCredentialsKeys values
 *
 */
public enum ProxyCredentialsKeys {
    USERNAME,
    PASSWORD,
    DOMAIN,
    WORKSTATION;

    /**
     * Lowercase enum name, for example WORKSTATION gives "workstation". StdProxyCredentials stores
     * its values under these strings.
     */
    public String key() {
        return name().toLowerCase();
    }
}
