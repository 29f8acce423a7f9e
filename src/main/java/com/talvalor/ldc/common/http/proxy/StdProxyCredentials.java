/*
 * Implements ProxyCredentials with a map keyed by ProxyCredentialsKeys.key() values. The
 * constructors are private, so the two factory methods are the only way to build one, and each
 * fixes the type. BASIC stores username and password. NTLM also stores domain and workstation.
 * HttpUtils.getCredentials and ProxyConfiguration.log read these entries by the same keys.
 */
package com.talvalor.ldc.common.http.proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Accommodates standard Basic or NTLM ProxyCredentials. The factory methods provide a
 * mechanism for NOT understanding exactly what credentials are required for either basic
 * or NTLM proxy credentials.
 *
 */
public class StdProxyCredentials implements ProxyCredentials {

    private final ProxyAuthType type;
    /**
     * Holds two entries for BASIC and four for NTLM; null arguments are stored as null values.
     */
    private final Map<String, String> credentials = new HashMap<String, String>(2);

    public static ProxyCredentials createBasicProxyCredentials(String username, String password) {
        return new StdProxyCredentials(username, password);
    }

    public static ProxyCredentials createNTLMProxyCredentials(String username, String password, String domain, String workstation) {
        return new StdProxyCredentials(username, password, domain, workstation);
    }

    private StdProxyCredentials(String username, String password) {
        type = ProxyAuthType.BASIC;
        credentials.put(ProxyCredentialsKeys.USERNAME.key(), username);
        credentials.put(ProxyCredentialsKeys.PASSWORD.key(), password);
    }

    private StdProxyCredentials(String username, String password, String domain, String workstation) {
        type = ProxyAuthType.NTLM;
        credentials.put(ProxyCredentialsKeys.USERNAME.key(), username);
        credentials.put(ProxyCredentialsKeys.PASSWORD.key(), password);
        credentials.put(ProxyCredentialsKeys.DOMAIN.key(), domain);
        credentials.put(ProxyCredentialsKeys.WORKSTATION.key(), workstation);
    }

    @Override
    public ProxyAuthType getType() {
        return type;
    }

    @Override
    public Set<String> getCredentialsKeys() {
        return credentials.keySet();
    }

    @Override
    public String getCredential(String key) {
        // A key that was never stored, such as the domain on BASIC credentials, returns null.
        return credentials.get(key);
    }
}
