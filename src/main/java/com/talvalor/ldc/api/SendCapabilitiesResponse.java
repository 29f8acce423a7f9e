/*
 * Pairs a status with a Configuration. Unlike the BaseResponse types, it checks the status itself:
 * a null status, or a success status with no Configuration, raises ConfigurationClientException.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationClientException;

public final class SendCapabilitiesResponse {
    private final Status status;
    private final Configuration config;

    public SendCapabilitiesResponse(final Status status, final Configuration config)
            throws ConfigurationClientException {
        if (status == null) {
            throw new ConfigurationClientException("null Status object");
        }
        if (status.getCode().isSuccess() && (config == null)) {
            throw new ConfigurationClientException("null Configuration object with success status code="+status.getCode().intValue());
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
