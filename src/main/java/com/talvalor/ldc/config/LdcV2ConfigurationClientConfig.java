package com.talvalor.ldc.config;

import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;

/**
 * Configuration parameters for the V2 of {@link LdcV2ConfigurationClient}.
 */
public class LdcV2ConfigurationClientConfig {
    
    // ----------------------------------------------------------------------------
    private final String apiBaseURL; // apiBase url when this connector will interact.
    private final String apiToken;          // the access token to interact with API service.
    private final String ldcVersion;           // version of this connector.
    private final boolean proxyEnabled;     // If is true then connector connects to API service using a proxy server.
    private final ProxyConfiguration proxyConfiguration; // Proxy configuration (when proxyEnabled = true).

    /**
     * Constructor.
     * @param apiToken   the access token to interact with API service.
     * @param apiBaseURL apiBase url when this connector will interact.
     * @param ldcVersion version of this connector.
     * @param proxyEnabled If is true then connector connects to API service using a proxy server.
     * @param proxyConfiguration Proxy configuration (when proxyEnabled = true). 
     * @throws ConfigurationException if some config data is invalid.
     */
    public LdcV2ConfigurationClientConfig(String apiBaseURL, String apiToken, String ldcVersion,boolean proxyEnabled, ProxyConfiguration proxyConfiguration) throws ConfigurationException{
        // Null, empty and whitespace-only values are rejected. The stored value is not trimmed, so
        // surrounding spaces reach the URL and the query.
        if (apiBaseURL == null || "".equals(apiBaseURL.trim())){
            throw new ConfigurationException("null or empty apiBaseURL");
        }
        if (apiToken == null || "".equals(apiToken.trim())){
            throw new ConfigurationException("null or empty apiToken");
        }
        if (ldcVersion == null || "".equals(ldcVersion.trim())){
            throw new ConfigurationException("null or empty ldcVersion");
        }
        if (ldcVersion == null || "".equals(ldcVersion.trim())){
            throw new ConfigurationException("null or empty ldcVersion");
        }
        // Only the three strings are checked. proxyConfiguration may be null even when
        // proxyEnabled is true, and nothing ties the two together.
        this.apiBaseURL =apiBaseURL;
        this.apiToken = apiToken;
        this.ldcVersion = ldcVersion;
        this.proxyEnabled = proxyEnabled;
        this.proxyConfiguration = proxyConfiguration;
    }

    /**
     * @return the apiBaseURL
     */
    public String getApiBaseURL() {
        return apiBaseURL;
    }
    /**
     * @return the apiToken
     */
    public String getApiToken() {
        return apiToken;
    }

    /**
     * @return the ldcVersion
     */
    public String getLdcVersion() {
        return ldcVersion;
    }

    /**
     * @return the proxyEnabled
     */
    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * @return the proxyConfiguration
     */
    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    } 
}
