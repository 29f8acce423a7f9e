package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;

/**
 * Base of the API client's responses: holds the HTTP status of the call, which is required.
 */
public abstract class BaseResponse {
    private final Status status;

    protected BaseResponse(final Status status) throws ApiClientException {
        if (status == null) {
            throw new ApiClientException("null Status object");
        }
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[status=" + status + "]";
    }
}
