/*
 * Pairs a status with a configuration and checks two rules when built: the status must be present,
 * and a success status must come with a configuration. A failing status may carry a null
 * configuration, so read the status first.
 */
package com.talvalor.ldc.config;

import com.talvalor.ldc.common.http.Status;

public final class GetConfigurationResponse {

    private final Status status;
    private final Configuration config;

    public GetConfigurationResponse(Status status, Configuration config) throws ConfigurationClientException {
        if (null == status) {
            throw new ConfigurationClientException("null Status object");
        }
        if (status.getCode().isSuccess() && null == config) {
            throw new ConfigurationClientException("null Configuration object with success status code=" + status.getCode().intValue());
        }
        this.status = status;
        this.config = config;
    }

    public Status getStatus() {
        return status;
    }

    public Configuration getConfiguration() {
        return config;
    }
}
