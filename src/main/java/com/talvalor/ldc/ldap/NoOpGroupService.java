/*
 * Group service that reports no group memberships and changes no groups; NoOpGroupServiceFactory
 * builds it with the debug flag from its config. Lookups return an empty set. Cache calls do
 * nothing, provisioning is reported as unsupported, and the membership update methods only log.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.model.User;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpGroupService implements GroupService {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(NoOpGroupService.class);

    /**
     * Set once in the constructor. It gates only the lookup log line; the membership update
     * methods below log at debug level whatever its value.
     */
    private boolean debug;

	public NoOpGroupService(boolean debug) {
		this.debug = debug;
	}
	
	@Override
	public Set<String> getGroupMemberships(String userDn, Set<String> directGroupDNList) {

        if (debug) {
            LOGGER.debug("NoOpGroupService: returning empty groupmembership for user :"+userDn );
        }
		// A fresh empty HashSet on each call, so a caller may add to it without changing later
		// results; both arguments are ignored apart from logging the DN.
		return new HashSet<String>();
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
        LOGGER.debug("ModifyUserGroups not required");
        // Reports success although nothing was changed, so callers treat the update as done.
        return true;
    }

    @Override
    public void addUserToGroups(User user) throws GroupServiceException {
        // NoOp
        LOGGER.debug("addUserToGroups not required");
    }

    @Override
    public void deleteUserFromGroups(User user) throws GroupServiceException {
        // NoOp
        LOGGER.debug("deleteUserFromGroups not required");
    }

}
