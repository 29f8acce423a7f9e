/*
 * Immutable holder of the LDC API base URL, the MUX endpoint and port, and the API token. Its
 * equals and hashCode are based on the values of all four fields.
 */
package com.talvalor.ldc.connector;

import java.net.MalformedURLException;
import java.net.URL;

/**
 *  Standard implementation of {@link ConnectorConfiguration}.
 */
public class LdcConnectorConfiguration implements ConnectorConfiguration {
    
    private final URL apiBaseURL;
    private final String muxEndPoint;
    private final Integer muxPort;
    private final String apiToken;
    
    /**
     * Ctor which build LDC connector configuration from the string version 
     * of the URL pointing to LDC API. (example: "https://ldap.example:443" )
     * 
     * @param apiBaseURL
     * @param apiToken
     * @throws MalformedURLException
     */
    public LdcConnectorConfiguration(String apiBaseURL, String muxEndPoint, Integer muxPort, String apiToken) throws MalformedURLException {
        // The URL string is parsed here, so a malformed string fails construction with
        // MalformedURLException. The other three values are stored as given, null included.
        this.apiBaseURL = new URL(apiBaseURL);
        this.muxEndPoint = muxEndPoint;
        this.muxPort = muxPort;
        this.apiToken = apiToken;
    }
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    public URL getApiBaseURL() {
        return apiBaseURL;
    }

    /**
     *
     * {@inheritDoc }
     */ 
    @Override
    public String getMuxEndPoint() {
        return muxEndPoint;
    }


    /**
     *
     * {@inheritDoc }
     */ 
    @Override
    public Integer getMuxPort() {
        return muxPort;
    }
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    public String getApiToken() {
        return apiToken;
    }

    /**
     *
     * {@inheritDoc }
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // java.net.URL hashing and equality compare hosts by resolved address, so these calls can
        // trigger a name lookup. With every field null the hash goes 31, 961, 29791, 923521.
        result = prime * result + ((apiBaseURL == null) ? 0 : apiBaseURL.hashCode());
        result = prime * result + ((apiToken == null) ? 0 : apiToken.hashCode());
        result = prime * result + ((muxEndPoint == null) ? 0 : muxEndPoint.hashCode());
        result = prime * result + ((muxPort == null) ? 0 : muxPort.hashCode());
        return result;
    }

    /**
     *
     * {@inheritDoc }
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LdcConnectorConfiguration)) {
            return false;
        }
        // All four fields are compared with null equal only to null, the same set that hashCode
        // uses, so equal objects get equal hashes.
        LdcConnectorConfiguration other = (LdcConnectorConfiguration) obj;
        if (apiBaseURL == null) {
            if (other.apiBaseURL != null) {
                return false;
            }
        } else if (!apiBaseURL.equals(other.apiBaseURL)) {
            return false;
        }
        if (apiToken == null) {
            if (other.apiToken != null) {
                return false;
            }
        } else if (!apiToken.equals(other.apiToken)) {
            return false;
        }
        if (muxEndPoint == null) {
            if (other.muxEndPoint != null) {
                return false;
            }
        } else if (!muxEndPoint.equals(other.muxEndPoint)) {
            return false;
        }
        if (muxPort == null) {
            if (other.muxPort != null) {
                return false;
            }
        } else if (!muxPort.equals(other.muxPort)) {
            return false;
        }
        return true;
    }
}
