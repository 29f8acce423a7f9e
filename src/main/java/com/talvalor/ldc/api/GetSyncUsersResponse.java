/*
 * Pairs a status with a list of SyncUser objects. The list is stored as given, with no null check
 * or copy.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.model.SyncUser;

import java.util.List;

public final class GetSyncUsersResponse extends BaseResponse {
    private final List<SyncUser> syncUserList;

    public GetSyncUsersResponse(final Status status, final List<SyncUser> syncUserList)
            throws ApiClientException {
        super(status);
        this.syncUserList = syncUserList;
    }

    public List<SyncUser> getSyncUserList() {
        return syncUserList;
    }
}
