/*
 * Result of deleting a user by id; carries only the status.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;

public final class DeleteUserResponse extends BaseResponse {
    public DeleteUserResponse(final Status status)
            throws ApiClientException {
        super(status);
    }
}
