package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;

/**
 * Response to a health report; only the status is kept, via BaseResponse.
 */
public final class SendHealthReportResponse extends BaseResponse {

    /**
     * Constructor
     *
     * @param status   Status
     * @throws ApiClientException ApiClientException
     */
    public SendHealthReportResponse(final Status status) throws ApiClientException {
        super(status);
    }
}
