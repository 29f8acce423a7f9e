/*
 * Carries only the HTTP status of a send-event call; all handling lives in the BaseResponse
 * superclass.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;

public class SendEventResponse extends BaseResponse {

    /**
     * SendEventResponse Constructor
     *
     * @param status   Status
     */
    public SendEventResponse(final Status status) throws ApiClientException {
        super(status);
    }
}
