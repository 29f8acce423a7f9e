/*
 * Pairs the status of an update-user call with the User it returned, and rejects a success status
 * that has no User.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.model.User;

public final class UpdateUserResponse extends BaseResponse {
    private final User user;

    /**
     * UpdateUserResponse Constructor
     *
     * @param status Status
     * @param user   User
     * @throws ApiClientException ApiClientException
     */
    public UpdateUserResponse(final Status status, final User user) throws ApiClientException {
        super(status);
        // A failed status may come with a null User, so getUser can return null in that case.
        if (status.getCode().isSuccess() && (user == null)) {
            throw new ApiClientException("null User object with success status code="
                    + status.getCode().intValue());
        }
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
