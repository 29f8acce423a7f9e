/*
 * Contract for the remote API client, as a Lifecycle component. Its operations read, create,
 * update and delete users, and send OU names, field names, health reports and notification events.
 * Every operation declares ApiClientException and otherwise returns a typed response object.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.model.User;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface ApiClient extends Lifecycle {
    /**
     * fromId and pageSize select one slice of the sync users.
     */
    public GetSyncUsersResponse getSyncUsers(int fromId, int pageSize)
            throws ApiClientException;

    public GetUserResponse getUserById(int userId)
            throws ApiClientException;

    public CreateUserResponse createUser(User user)
            throws ApiClientException;

    public UpdateUserResponse updateUser(User user)
            throws ApiClientException;

    public UpdateUserExternalIdResponse updateUserExternalId(User user, String message)
            throws ApiClientException;

    public GetUpdatedUsersResponse getUpdatedUsers()
            throws ApiClientException;

    public DeleteUserResponse deleteUserById(String id)
            throws ApiClientException;

    public DeleteUserCandidateResponse deleteUserCandidate(String id, String userDn)
            throws ApiClientException;

    public SendOUsResponse sendOUs(List<String> ous)
            throws ApiClientException;

    public SendFieldsResponse sendFields(Collection<String> fields)
            throws ApiClientException;

    /**
     * May return an empty Optional instead of a response. The report arrives as a ready-made JSON
     * string, with the token passed separately.
     */
    public Optional<SendHealthReportResponse> sendHealthReport(String reportJson, String token)
            throws ApiClientException;

    public SendEventResponse sendEvent(NotificationEvent event)
            throws ApiClientException;
}
