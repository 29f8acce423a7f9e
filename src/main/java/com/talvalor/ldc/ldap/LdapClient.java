package com.talvalor.ldc.ldap;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.model.UserReceiver;

import java.util.List;
import java.util.Set;

/**
 * This interface defines the contract implemented by any LDAP client supported
 * by the LDAP Connector.
 */
public interface LdapClient extends Lifecycle {

    /**
     * Gets all the users from the LDAP under given OU
     *
     * @param userReceiver
     * @param ouDn
     * @param excludedOuDns
     * @param fieldsConfig
     * @throws LdapClientException
     */
    void getUsers(UserReceiver userReceiver, String ouDn, List<String> excludedOuDns, FieldsConfiguration fieldsConfig) throws LdapClientException;

    /**
     * Gets the user object represented by the given DN and selected fields from the LDAP
     *
     * @param dn
     * @param fields
     * @return User
     * @throws LdapClientException
     */
    User getUser(String dn, String[] fields) throws LdapClientException;

    /**
     * Add a user to the third party repository
     *
     * @param user
     * @param fieldsConfig
     * @return
     * @throws LdapClientException
     */
    boolean addUser(User user, FieldsConfiguration fieldsConfig)
        throws LdapClientException;

    /**
     * Updates a user in the third party repository
     *
     * @param user
     * @param fieldsConfig
     * @return
     * @throws LdapClientException
     */
    LdapClientResult modifyUser(User user, FieldsConfiguration fieldsConfig) throws LdapClientException;

    /**
     * Removes the entry at the given DN. Failures are reported as LdapClientException rather than
     * through the return value alone.
     */
    boolean deleteUser(String dn) throws LdapClientException;

    /**
     * Gets the list of the OUs available in the LDAP
     *
     * @return
     * @throws LdapClientException
     */
    List<String> getOUs() throws LdapClientException;

    /**
     * Returned as a Set, so each field name appears at most once.
     */
    Set<String> getFields() throws LdapClientException;

    /**
     * Client-level counterpart of GroupService.reloadGroupCache; failures surface as
     * LdapClientException instead of GroupServiceException.
     */
    void reloadGroupCache(CancelFlag cancelFlag) throws LdapClientException;

    /**
     * Client-level counterpart of GroupService.setForceCacheReload; it declares no exception.
     */
    void setForceCacheReload();

    /**
     * Answers with a boolean instead of throwing, so callers can probe the server without handling
     * LdapClientException.
     */
    boolean isLDAPServerReachable();
}
