package com.talvalor.ldc.ldap;

import com.talvalor.ldc.model.User;

import java.util.Set;

/**
 * This interface is used by the LDAP client to handle nested groups support for Forest
 * Servers ( Active-Directory, AD-LDS).
 */


public interface GroupService {
    /**
     * <b name="getGroupMemberships">Get User's Group Memberships.</b>
     * <p> Extract a set of group names for the user defined by the input user's DN parameter.
     * The returned set of group names is limited to the ones also included in the input 
     * set of group names parameter.
     * The returned set of group names includes groups where the user is a direct member
     * and groups that the user is an indirect member by virtue of being a member of a child group in the group hierarchy. 
     *
     * @param userDn the user's DN
     * @param groupNames input group names set
     * @return the forest servers set of group names of all groups the user is associated with (both direct memberships and indirect memberships)
     * @throws GroupServiceException on error
     */
    Set<String> getGroupMemberships(String userDn, Set<String> groupNames) throws GroupServiceException;

    /**
     * <b name="reloadGroupCache">Reload Group Cache</b>.
     * <p> Force the group service instance to load/reload the entire group and group-membership
     * data from the Forest Servers to the internally managed data store used for the group service implementation.
     * @param cancelFlag the cancel flag
     * @throws GroupServiceException on error
     */
    void reloadGroupCache(CancelFlag cancelFlag) throws GroupServiceException;

    /**
     * <b name="isProvisioningSupported">Is Provisioning Supported.</b>
     * <p>Is real-time provisioning supported by the group service.
     *
     * @return true when provisioning is supported
     */
    boolean isProvisioningSupported();

    /**
     * <b name="setForceCacheReload">Set Force Cache Reload.</b>
     * <p> Set an indicator that forces the managed data store to reload all data
     * the next time the store is accessed.
     */
    void setForceCacheReload();

    /**
     * <b name="modifyUserGroupMemberships">Modify groupMembership for user.</b>
     *
     * @param oldUser object represent the current state of the user to be changed
     * @param newUser object represent the requested user changes in Forest Server
     * @throws GroupServiceException on error
     */
    boolean modifyUserGroupMemberships(final User oldUser, final User newUser) throws GroupServiceException;

    /**
     * <b name="addUserToGroups">Add user to Groups.</b>
     *
     * @param user object represent the requested user for create or activate user
     * @throws GroupServiceException on error
     */
    void addUserToGroups(final User user) throws GroupServiceException ;

    /**
     * <b name="deleteUserFromGroups">delete user from group.</b>
     * <p> This method removes the user from all groups he is member of.
     *
     * @param oldUser object represent the user to be deleted
     * @throws GroupServiceException on error
     */
    void deleteUserFromGroups(final User oldUser) throws GroupServiceException ;
}
