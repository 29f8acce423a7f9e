package com.talvalor.ldc.connector;

import java.net.URL;

/**
 * Light public API Configuration interface.
 */
public interface ConnectorConfiguration {

    /**
     *
     * @return Base API URL for LDC.
     */
    URL getApiBaseURL();

    /**
     * 
     * @return the value of the end point to connect to MUX.
     */
    String getMuxEndPoint();

    /**
     * 
     * @return the MUX port used for the connection.
     */
    Integer getMuxPort();
    
    /**
     *
     * @return token to access the LDC API
     */
    String getApiToken();

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public abstract int hashCode();
}
