package com.talvalor.ldc.config;

import com.talvalor.ldc.api.SendCapabilitiesResponse;

import java.util.Map;

/**
 * Contract for a configuration client entity for the application.
 * It define contract methods for the client.
 *
 */
public interface ConfigurationClient {
    /**
     * Retrieve the configuration.
     * @return the new configuration
     * @throws ConfigurationClientException if an error occurs
     */
    GetConfigurationResponse getConfiguration() throws ConfigurationClientException;

    /**
     * Sending a map of Directory Capabilities.
     * The keys of the map are {@link DirectoryCapabilities} values.
     * @param capabilities the map of capabilities to be sent.
     * @return the response of the capabilities sending.
     * @throws ConfigurationClientException if something went wrong during the process.
     */
    SendCapabilitiesResponse sendCapabilities(Map<DirectoryCapabilities, Boolean> capabilities) throws ConfigurationClientException;
}
