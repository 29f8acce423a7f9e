/*
 * Group service that treats a user's direct group DNs as the full set of memberships and passes
 * them straight through with no further lookup. Cache reload does nothing and provisioning is
 * reported as unsupported. The membership update methods change nothing and log only when the
 * debug flag from the factory is set.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.model.User;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenLdapMemberOfGroupService implements GroupService {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenLdapMemberOfGroupService.class);

    private boolean debug;

	public OpenLdapMemberOfGroupService(boolean debug) {
		this.debug = debug;
	}
	
	@Override
	public Set<String> getGroupMemberships(String userDn, Set<String> directGroupDNList) {

        if (debug) {
            LOGGER.debug("directGroupDNList: returning directGroupDNList for user :"+userDn );
        }
		// Returns the caller's own set instance, not a copy, so later changes by either side are
		// shared; a null argument comes back as null.
		return directGroupDNList;
	}

	@Override
	public void reloadGroupCache(CancelFlag flag) {
		// NoOp
	}

    @Override
    public boolean isProvisioningSupported() {
        return false;
    }

	@Override
	public void setForceCacheReload() {
        // NoOp
    }

    @Override
    public boolean modifyUserGroupMemberships(User ldapUser, User userModified)
            throws GroupServiceException {
        // NoOp
        if (debug) {
            LOGGER.debug("modifyUserGroupMemberships not currently supported");
        }
        // Reports success even though no group entries are changed.
        return true;
    }

    @Override
    public void addUserToGroups(User user) throws GroupServiceException {
        // NoOp
        if (debug){
            LOGGER.debug("addUserToGroups not currently supported");
        }
    }

    @Override
    public void deleteUserFromGroups(User user) throws GroupServiceException {
        // NoOp
        if (debug) {
            LOGGER.debug("deleteUserFromGroups not currently supported");
        }
    }

}
