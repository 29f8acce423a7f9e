/*
 * Pairs a status with a list of Integer user ids. The list is stored as given, without a null
 * check or copy.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;

import java.util.List;

public final class GetUpdatedUsersResponse extends BaseResponse {
    private final List<Integer> userIdList;

    public GetUpdatedUsersResponse(final Status status, final List<Integer> userIdList)
            throws ApiClientException {
        super(status);
        this.userIdList = userIdList;
    }

    public List<Integer> getUserIdList() {
        return userIdList;
    }
}
