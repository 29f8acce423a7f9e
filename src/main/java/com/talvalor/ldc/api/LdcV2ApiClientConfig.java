/*
 * Holds, in final fields, what the API client needs: base URL, verbose flag, API configuration and
 * HTTP client provider configuration. The constructor rejects a null base URL or a null
 * configuration object with ConfigurationException, so those three getters never return null. The
 * key, directory id and version getters read through to the ApiConfiguration on each call rather
 * than keeping copies.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.HttpClientProviderConfig;
import com.talvalor.ldc.config.ApiConfiguration;
import com.talvalor.ldc.config.ConfigurationException;

public class LdcV2ApiClientConfig {
    /** api base url */
    private final String apiBaseURL;
    /** ldc v2 api client verbose flag */
    private final boolean verbose;
    /** api client configuration (version, directory id, api key) */
    private final ApiConfiguration apiClientConfig;
    /** HttpClient provider configuration */
    private final HttpClientProviderConfig httpClientProviderConfig;

    public LdcV2ApiClientConfig(final String apiBaseURL, final boolean verbose,
            final ApiConfiguration apiClientConfig,
            final HttpClientProviderConfig httpClientProviderConfig)
                throws ConfigurationException {
        if (apiBaseURL == null) {
            throw new ConfigurationException("null apiBaseURL");
        }
        if (apiClientConfig == null) {
            throw new ConfigurationException("null apiClientConfig");
        }
        if (httpClientProviderConfig == null) {
            throw new ConfigurationException("null httpClientProviderConfig");
        }
        this.apiBaseURL = apiBaseURL;
        this.verbose = verbose;
        this.apiClientConfig = apiClientConfig;
        this.httpClientProviderConfig = httpClientProviderConfig;
    }

    public String getApiBaseURL() {
        return apiBaseURL;
    }

    public boolean getVerbose() {
        return verbose;
    }

    public ApiConfiguration getApiClientConfiguration() {
        return apiClientConfig;
    }

    public HttpClientProviderConfig getHttpClientProviderConfig() {
        return httpClientProviderConfig;
    }

    /**
     * Delegates on every call, so the result follows whatever the ApiConfiguration returns at that
     * moment.
     */
    public String getApiKey() {
        return apiClientConfig.getApiKey();
    }

    public String getDirectoryId() {
        return apiClientConfig.getDirectoryId();
    }

    public String getVersion() {
        return apiClientConfig.getVersion();
    }
}
