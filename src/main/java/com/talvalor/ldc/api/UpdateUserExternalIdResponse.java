/*
 * Carries only the HTTP status of an update-external-ID call; the BaseResponse superclass
 * constructor does the work.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;

public final class UpdateUserExternalIdResponse extends BaseResponse {
    /**
     * Constructor
     *
     * @param status   Status
     * @throws ApiClientException ApiClientException
     */
    public UpdateUserExternalIdResponse(final Status status) throws ApiClientException {
        super(status);
    }
}
