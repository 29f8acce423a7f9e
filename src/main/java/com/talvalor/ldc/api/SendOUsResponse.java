package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;

/**
 * Response to sending OUs; holds no data besides the status from BaseResponse.
 */
public final class SendOUsResponse extends BaseResponse {
    /**
     * SendOUsResponse Constructor
     *
     * @param status   Status
     * @throws ApiClientException ApiClientException
     */
    public SendOUsResponse(final Status status) throws ApiClientException {
        super(status);
    }
}
