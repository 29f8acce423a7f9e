/*
 * Result of creating a user: a status plus the returned User. A success status with a null User
 * throws ApiClientException, while a failure status may carry null.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.model.User;

public final class CreateUserResponse extends BaseResponse {
    private final User m_user;

    public CreateUserResponse(final Status status, final User user)
            throws ApiClientException {
        super(status);
        if (status.getCode().isSuccess() && (user == null)) {
            throw new ApiClientException("null User object with success status code="+status.getCode().intValue());
        }
        m_user = user;
    }

    public User getUser() {
        return m_user;
    }
}
