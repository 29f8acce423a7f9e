package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;

/**
 * Response to sending fields; carries no payload beyond the status given to BaseResponse.
 */
public final class SendFieldsResponse extends BaseResponse {
    /**
     * SendFieldsResponse Constructor
     *
     * @param status   Status
     * @throws ApiClientException ApiClientException
     */
    public SendFieldsResponse(final Status status) throws ApiClientException {
        super(status);
    }
}
