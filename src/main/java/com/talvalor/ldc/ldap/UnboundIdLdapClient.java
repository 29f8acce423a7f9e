/*
 * Provides an LDAP directory client on the UnboundID SDK. It looks up, adds, modifies and deletes
 * user entries, lists organizational units and schema attribute names, and hands bulk user
 * retrieval to a separate manager thread. Each method that talks to the server borrows a
 * connection from a shared pool and gives it back in a finally block, most of them discarding it
 * when the caught result code marks the connection unusable. A shared reachability flag is raised
 * after each successful borrow and lowered on connect errors. Group membership work goes to a
 * group service that stop() releases and start() rebuilds, and most public operations refuse to
 * run until start() has been called.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.DirectoryCapabilities;
import com.talvalor.ldc.config.FieldConfig;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.event.NotificationEventService;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.model.UserReceiver;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.StringUtils;
import com.talvalor.ldc.util.UserUtils;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Construction leaves the client stopped with an unstarted pool. start() and stop() flip the
 * started flag, and start() only rebuilds helpers when a previous stop() has nulled the group
 * service.
 */
public class UnboundIdLdapClient implements LdapClient {

    private final static Logger LOGGER = LoggerFactory.getLogger(UnboundIdLdapClient.class);
    /**
     * Kept in lower case because it is matched against the lower-cased exception message. That
     * lets the paging diagnosis work when a server reports a missing paging extension under a
     * different result code.
     */
    private final static String UNAVAILABLE_CRITICAL_EXTENSION_MESSAGE = "unavailable critical extension";
    private final UnboundIdLdapClientConfig config;
    private final UnboundIdLdapConnectionPool connectionPool;
    /**
     * Seeded from the configuration, but searchUsersByOU turns it off for the rest of this
     * instance's life when the server rejects paging. getOUs reads the configuration directly, so
     * it is not affected by that switch.
     */
    private boolean pagingEnabled;
    /**
     * Page size for the paged-results control in searchUsersByOU. getOUs instead reads the size
     * from the configuration on every page.
     */
    private int pageSize;
    /**
     * Plain boolean checked by assertStarted. Only start() and stop() change it.
     */
    private boolean started;
    private UnboundIdLdapUtils ldapUtils;
    private UnboundIdUserHelper userHelper;
    private GroupService groupService;
    /**
     * Starts false and is set from the pool state in start(). Operations raise it with
     * compareAndSet(false, true) once a connection is obtained and lower it with
     * compareAndSet(true, false) on CONNECT_ERROR, so each caller only flips it on a real
     * transition.
     */
    private AtomicBoolean ldapReachable;
    /**
     * Shared with the group service at creation and cancelled by stop(). That is why start() makes
     * a fresh flag before it builds a new group service.
     */
    private CancelFlag cancelFlag;
    /**
     * Parsed once from the configured user filter string and ANDed with the object-class filter in
     * getUsers. It stays null when no filter is configured or the string is empty.
     */
    private Filter customLdapSearchFilter = null;
    /**
     * When set, it replaces the default organizationalUnit equality filter in getOUs instead of
     * being combined with it.
     */
    private Filter customOusLdapSearchFilter = null;

    /**
     * The pool is created first because the utilities and the group service both take it. Both
     * configured filter strings are parsed here, so a malformed filter fails construction with a
     * ConfigurationException instead of failing at the first search.
     */
    public UnboundIdLdapClient(UnboundIdLdapClientConfig config) throws ConfigurationException {
        if (config == null) {
            throw new ConfigurationException("null UnboundIdLdapClientConfig");
        }

        this.config = config;
        this.started = false;
        this.pagingEnabled = config.isPagingEnabled();
        this.pageSize = config.getPageSize();
        this.connectionPool = new UnboundIdLdapConnectionPool(config.getPoolConfig());
        this.cancelFlag = new CancelFlag();
        this.ldapUtils = new UnboundIdLdapUtils(connectionPool);

        // createLdapScanSearchFilter also returns null for an empty string, so the field ends up
        // null both for a missing setting and for an empty one.
        String filterStr = config.getUserSearchFilter();

        if (filterStr != null) {
            LOGGER.info("Creating additonal user search filter");
            customLdapSearchFilter = createLdapScanSearchFilter(filterStr);

        } else {
            customLdapSearchFilter = null;
        }

        String filterOuStr = config.getOusSearchFilter();

        if (filterOuStr != null) {
            LOGGER.info("Creating customized OU search filter");
            customOusLdapSearchFilter = createLdapScanSearchFilter(filterOuStr);
        } else {
            customOusLdapSearchFilter = null;
        }

        // A GroupServiceFactoryException is wrapped in a ConfigurationException, so every
        // construction failure reaches the caller as the same checked type.
        GroupServiceFactory groupServiceFactory = new StdGroupServiceFactory(config.getGroupProperties());

        try {
            groupService = groupServiceFactory.create(config.getGroupProperties(), config.getBaseDN(), connectionPool,
                    config.isPagingEnabled(), config.getPageSize(), cancelFlag, config.getGroupProperties());
        } catch (GroupServiceFactoryException e) {
            LOGGER.error("Error on create groupService", e);
            throw new ConfigurationException("Error on create groupService", e);
        }

        userHelper = new UnboundIdUserHelper(groupService);

        // Created without an initial value, so it reads false until start() records whether the
        // pool came up.
        ldapReachable = new AtomicBoolean();
    }

    @Override
    public void start() throws LifecycleException {
        if (started) {
            return;
        }

        // After a stop, the cancelled flag and the released helpers are made again.
        if (groupService == null) {
            cancelFlag = new CancelFlag();
            ldapUtils = new UnboundIdLdapUtils(connectionPool);
            try {
                groupService = new StdGroupServiceFactory(config.getGroupProperties()).create(config.getGroupProperties(),
                        config.getBaseDN(), connectionPool, config.isPagingEnabled(), config.getPageSize(), cancelFlag,
                        config.getGroupProperties());
            } catch (ConfigurationException | GroupServiceFactoryException e) {
                throw new LifecycleException("Error on create groupService", e);
            }
            userHelper = new UnboundIdUserHelper(groupService);
        }

        // The pool is started only after the helpers exist, so any operation admitted once started
        // is true finds a group service and utilities in place.
        connectionPool.start();

        // we were either able to create a pool or not
        ldapReachable.set(connectionPool.isStarted());

        started = true;
    }

    @Override
    public void stop() throws LifecycleException {
        if (!started) {
            LOGGER.warn("stop(): ignoring request: not " + "started");
            return;
        }

        LOGGER.info("stopping UnboundIdLdapClient");

        if (connectionPool.isStarted()){
            connectionPool.stop();
        }        
        // Cancelled after the pool stops. Long-running group work holding this flag can see the
        // cancellation, and the flag is never reused, because start() creates a new one.
        cancelFlag.cancel();

        // Nulling the group service is the signal start() checks to rebuild the helpers. The user
        // helper is left in place and replaced there too.
        ldapUtils = null;
        groupService = null;
        started = false;
        ldapReachable.set(false);

        LOGGER.info("UnboundIdLdapClient stopped");
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isAlive(){
        return isStarted();
    }        

    @Override
    public boolean isLDAPServerReachable(){        
        return this.ldapReachable.get();
    }  
         
    @Override
    public void getUsers(UserReceiver userReceiver, String ouDN,
                         List<String> excludedOuList, FieldsConfiguration fieldsConfig) throws LdapClientException {

        assertStarted();        

        if (userReceiver == null) {
            throw new LdapClientException("Invalid getUsers request: null " + "UserReceiver");
        }

        if (ouDN == null) {
            throw new LdapClientException("Invalid getUsers request: null " +
                    "Organizational Unit Distinguished Named");
        }

        if (fieldsConfig == null) {
            throw new LdapClientException("Invalid getUsers " + "request: null " + "FieldsConfiguration");
        }

        // With user object classes {"person","inetOrgPerson"} and a custom filter
        // (department=sales), the result is
        // (&(|(objectclass=person)(objectclass=inetOrgPerson))(department=sales)).
        Filter filter = createUserSearchObjectClassesFilter();

        if (customLdapSearchFilter != null) {
            filter = Filter.createANDFilter(filter, customLdapSearchFilter);
            LOGGER.info("Customized LDAP Scan User search filter=" + filter.toNormalizedString());
        }

        // one worker per available processor, at most 4
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // For example, 8 processors give 4 workers, and 2 processors give 2.
        int maxWorkerThreads = Math.min(availableProcessors, 4);

        LOGGER.info("LDAP sift workers: available processors=" + availableProcessors + ", " +
                "maxWorkerThreads=" + maxWorkerThreads);

        // A fixed batch size handed to the manager together with the worker count. It is not read
        // from the configuration.
        int maxEntriesPerWorker = 250;

        GetUsersWorkerManager workerManager =
                new GetUsersWorkerManager(config, userReceiver, ouDN, excludedOuList, fieldsConfig, connectionPool,
                        this, filter, groupService, maxWorkerThreads, maxEntriesPerWorker);

        // The manager runs on its own named thread even though this method immediately joins it,
        // which keeps the worker threads it starts under that thread rather than the caller's.
        Thread managerThread = new Thread(workerManager, "ldap-get-users-wk-manager");
        managerThread.start();

        try {
            managerThread.join();
        } catch (InterruptedException e) {
            // On interrupt the method stops waiting for the manager, restores the interrupt
            // status and reports the incomplete sync as an error.
            LOGGER.error("GetUsersWorkerManager Thread Interrupted", e);
            Thread.currentThread().interrupt();
            throw new LdapClientException("GetUsersWorkerManager Thread Interrupted", e);
        }
    }

    @Override
    public User getUser(String userDn, String[] fieldNames) throws LdapClientException {
        assertStarted();        

        if (userDn == null) {
            throw new LdapClientException("Invalid getUser request: null User DN");
        }

        // A DN made only of whitespace is rejected here, before any connection is borrowed.
        if ("".equals(userDn.trim())) {
            throw new LdapClientException("Invalid getUser request: zero " + "length userDn");
        }

        if (fieldNames == null) {
            throw new LdapClientException("Invalid getUser request: " +
                    "null FieldsConfiguration");
        }
        
        String uuidAttrName = config.getUuidAttributeName(); 
        ArrayList<String> searchFieldsList = new ArrayList<>();                
        Collections.addAll(searchFieldsList, fieldNames);
        
        // The UUID attribute is always requested so the built User can carry it. With fieldNames
        // {"cn","mail"} and UUID attribute entryUUID, the server is asked for cn, mail and
        // entryUUID, while buildUserFromEntry still receives only {"cn","mail"}.
        if(!StringUtils.containsString(fieldNames, uuidAttrName,true) ){            
            searchFieldsList.add(config.getUuidAttributeName());            
        }        
            
        User u = null;
        LDAPConnection c = null;
        boolean connectionIsUsable = true;
        String[] searchFields = searchFieldsList.toArray(new String[searchFieldsList.size()]);
        try {            
            c = connectionPool.getConnection();
            ldapReachable.compareAndSet(false, true);	   

            // A single base-scope read of the named entry. It returns null instead of throwing
            // when the entry does not exist.
            SearchResultEntry entry = c.getEntry(userDn, searchFields);
            
            if (entry != null) {
                u = userHelper.buildUserFromEntry(userDn, fieldNames, entry, uuidAttrName);
            }           

        } catch (LDAPException e) {
            // Computed before the rethrow so the finally block knows whether to return the
            // connection or replace it. A connection that is still usable goes back to the pool,
            // and any other is handed to releaseUnusableConnection.
            connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());   
            
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false);
            
            throw new LdapClientException("Error on getUser()", e);
        } catch (LifecycleException e) {
            throw new LdapClientException("Error on getUser()", e);
        } finally {
            // The same release pattern closes every public operation that borrows a connection.
            // The release helpers log their own failures, so this finally block never masks the
            // exception being thrown.
            if (c != null) {
                if (connectionIsUsable) {
                    releaseConnection(c);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: " + "replacing with a new connection");
                    releaseUnusableConnection(c);
                }
                c = null;
            }
        }

        return u;
    }

    @Override
    public boolean addUser(User user, FieldsConfiguration fieldsConfig) throws LdapClientException {
        assertStarted();

        if (user == null) {
            throw new LdapClientException("Invalid addUser request: null " +
                    "User object");
        }

        String userDN = user.get(User.StaticField.DN);
        if (userDN == null || "".equals(userDN)) {
            throw new LdapClientException("Invalid addUser request: null or" + " empty User distinguished name");
        }

        boolean userAdded = false;
        LDAPConnection c = null;
        boolean connectionIsUsable = true;
        String parentOU = null;
        try {
            c = connectionPool.getConnection();
            ldapReachable.compareAndSet(false, true);			

            String[] fieldNames = new String[]{User.StaticField.DN.getFieldName()};
            // The existence check asks only for the DN field, because only the presence of the
            // entry matters here.
            SearchResultEntry entry = c.getEntry(userDN, fieldNames);
            if (entry == null) {
                // Missing ancestor OUs are created top-down by confirmOrCreateOUTree before the
                // user entry is added, because a directory server rejects an add whose parent does
                // not exist.
                parentOU = ldapUtils.getParentEntry(userDN);
                
                if (confirmOrCreateOUTree(parentOU)) { 
                    String[] userObjectClasses = config.getUserCreateObjectClasses();                                     
                    Entry userEntry = ldapUtils.generateUserEntry(user, userObjectClasses, fieldsConfig);                    
                    LOGGER.debug("parentOU="+parentOU);
                    LOGGER.debug("Attempting to add User Entry=\n" + userEntry.toLDIFString());

                    // c.add typically throws LDAPException for a non-success result, which lands
                    // in the catch below. The else branch covers any result code the SDK does
                    // return without throwing.
                    LDAPResult ldapResult = c.add(new AddRequest(userEntry));                                                                               
                    if (ldapResult.getResultCode() == ResultCode.SUCCESS) {
                        userAdded = true;

                        // Group assignment runs only after a successful add, so group entries
                        // never reference a user that was not created. A GroupServiceException
                        // here surfaces as an exception even though the user entry already exists.
                        if (UserUtils.hasAssignedGroups(user)) {
                            if (groupService.isProvisioningSupported()) {
                                groupService.addUserToGroups(user);
                            } else {
                                LOGGER.debug("addUser(): User DN="+ userDN + ", has assigned groups " +
                                        "but provisioning Groups is not supported");
                            }
                        }
                    } else {
                        userAdded = false;
                        LOGGER.error("User add failed: resultCode=" + ldapResult.getResultCode() +
                                ", diagnostic message=" + ldapResult.getDiagnosticMessage());
                    }
                } else {
                    LOGGER.error("addUser with DN=" + userDN + " failed: unable to find or create OU tree="+parentOU);
                }

            } else {
                // Treated as success so repeated provisioning of the same user is harmless. The
                // existing entry's attributes and groups are left untouched.
                LOGGER.warn("ignoring addUser with DN=" + userDN + " because" + " the user already exists");
                userAdded = true;
            }

        } catch (LDAPException e) {
            connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false);		
            LOGGER.warn("Error adding user to LDAP with attributes: " + user.toString());
            throw new LdapClientException("Error on addUser()", e);
        } catch (LifecycleException e) {
            throw new LdapClientException("Error on addUser()", e);
        } catch (GroupServiceException e) {
            throw new LdapClientException("Error on addUser() at addUserToGroups", e);
        } finally {
            if (c != null) {
                if (connectionIsUsable) {
                    releaseConnection(c);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: " + "replacing with a new connection");
                    releaseUnusableConnection(c);
                }
                c = null;
            }
        }

        return userAdded;
    }

    @Override
    public LdapClientResult modifyUser(User user, FieldsConfiguration fieldsConfig) throws LdapClientException {
        assertStarted();

        if (user == null) {
            throw new LdapClientException("Invalid modifyUser request: null " +
                    "User object");
        }

        if (fieldsConfig == null) {
            throw new LdapClientException("Invalid modifyUser request: null " +
                    "FieldsConfiguration object");
        }

        String userDN = user.get(User.StaticField.DN);

        if (userDN == null || "".equals(userDN)) {
            throw new LdapClientException("Invalid modifyUser request: null" + " or empty User distinguished name");
        }

        // A configuration whose fields are all inbound has nothing to write, so it is rejected
        // before any directory traffic.
        if (fieldsConfig.allFieldsAreInbound()) {
            throw new LdapClientException("Invalid modifyUser request: no " +
                    "outbound User fields");
        }

        // The RDN attribute name is the text before the first '='. For example,
        // "uid=jdoe,ou=people,dc=example,dc=com" gives "uid". The code needs a DN that contains
        // '=', since substring(0, -1) throws.
        String rdnAttrName = userDN.substring(0, userDN.indexOf('='));

        LdapClientResult userModifiedResult = null;
        LDAPConnection c = null;
        boolean connectionIsUsable = true;
        List<Modification> modificationList = new ArrayList<>();
        List<FieldConfig> outboundFieldConfigList = fieldsConfig.getOutboundFieldConfigList();

        try {
            String[] fieldNames = fieldsConfig.getFieldNameArray();
            // getUser borrows and returns its own connection. This method only takes a connection
            // later, and only when there is something to modify, so c stays null and the finally
            // block does nothing when no change is needed.
            User existingUser = getUser(userDN, fieldNames);

            if (existingUser == null) {
                throw new LdapClientException("modifyUser(): search for existing user failed, userDN=" + userDN);
            }

            for (FieldConfig fieldConfig : outboundFieldConfigList) {
                String fieldName = fieldConfig.getFieldName();
                LOGGER.debug("modifyUser(): checking outbound field=" + fieldName);

                if (fieldName.equals(User.StaticField.MEMBEROF.getFieldName())) {
                    // we handle group membership modifications below
                    LOGGER.debug("modifyUser(): skipping field=" + fieldName + ", will handle group membership" +
                            " modifications later");
                    continue;
                }

                // build Modification instance for specific Attribute change
                // we skip updates for unchanged Attributes
                Modification modification = null;
                // Empty strings are normalized to null on both sides, so an empty value and a
                // missing one count as the same and produce no modification.
                String eVal = StringUtils.isEmpty(existingUser.get(fieldName)) ? null : existingUser.get(fieldName);
                String uVal = StringUtils.isEmpty(user.get(fieldName)) ? null : user.get(fieldName);

                // Decision per outbound field, an empty value counting as none on both sides: no
                // existing value gives ADD; both present gives REPLACE unless they differ only by
                // case; a missing new value gives DELETE; none on either side, no change. The
                // DN and the RDN attribute are never replaced or deleted, because changing them
                // would require a rename rather than a modify.
                if (!StringUtils.equals(eVal, uVal)) {
                    if (eVal == null) {
                        // Add: never add a null value
                        LOGGER.debug("modifyUser(): ADD Attribute: " + fieldName + "=" + uVal);
                        modification = new Modification(ModificationType.ADD, fieldName, uVal);

                    } else if (uVal != null) {

                        // For example, existing "Smith" and new "smith" produce no REPLACE, so a
                        // value whose only change is letter case is never written.
                        if (uVal.equalsIgnoreCase(eVal)) {
                            LOGGER.debug("modifyUser(): field=" + fieldName + "equal with ignore case: no" +
                                    " Modification needed");
                            continue;
                        }

                        if (fieldName.equalsIgnoreCase(User.StaticField.DN.getFieldName()) ||
                                fieldName.equalsIgnoreCase(rdnAttrName)) {
                            // do not attempt Replace if DN or whole RDN for User
                            LOGGER.info("modifyUser(): field=" + fieldName + "is DN or included in DN, can't be " +
                                    "modified on user : " + userDN);
                            continue;

                        }

                        // Replace
                        LOGGER.debug("modifyUser(): REPLACE Attribute: " + fieldName + "=" + eVal +
                                " with: " + fieldName + "=" + uVal);
                        modification = new Modification(ModificationType.REPLACE, fieldName, uVal);

                    } else {

                        if (fieldName.equalsIgnoreCase(User.StaticField.DN.getFieldName()) ||
                                fieldName.equalsIgnoreCase(rdnAttrName)) {
                            // do not attempt DELETE if DN or whole RDN for User
                            LOGGER.info("modifyUser(): field=" + fieldName + "is " +
                                    "DN or included in DN, can't be removed from user : " + userDN);
                            continue;

                        }

                        // Delete
                        LOGGER.debug("modifyUser(): DELETE Attribute: " + fieldName +
                                " not in modifyUser(User) model");
                        modification = new Modification(ModificationType.DELETE, fieldName);
                    }

                    modificationList.add(modification);

                } else {
                    LOGGER.debug("modifyUser(): Attribute: " + fieldName + " is " + "unchanged: no Modification needed");
                }
            }

            // All attribute changes go in one modify request, which the server applies as a single
            // operation. An empty list reports success without contacting the server.
            if (modificationList.isEmpty()) {
                userModifiedResult = new LdapClientResult(true, null);

            } else {
                ModifyRequest modifyRequest = new ModifyRequest(userDN, modificationList);
                c = connectionPool.getConnection();
                ldapReachable.compareAndSet(false, true);    	               

                LDAPResult ldapResult = c.modify(modifyRequest);

                if (ldapResult.getResultCode() == ResultCode.SUCCESS) {
                    userModifiedResult = new LdapClientResult(true, null);
                    LOGGER.debug("modifyUser(): core User modification successful, User DN=" + userDN);

                } else {
                    // A non-success result does not stop the method. The group membership step
                    // below still runs, and its outcome is only logged.
                    userModifiedResult = new LdapClientResult(false, ldapResult.getResultString());
                    LOGGER.error("modifyUser(): modify failed for user DN=" + userDN + ", resultCode=" +
                            ldapResult.getResultCode() +
                            ", diagnostic message=" + ldapResult.getResultString());

                }
            }

            // now handle group memberships
            LOGGER.debug("modifyUser(): check if Group memberships require " + "modification, User DN=" + userDN);
            // Memberships are compared as raw strings without the empty-to-null normalization used
            // for attributes, so an empty string and null count as a change here.
            String uMemberOf = user.get(User.StaticField.MEMBEROF);
            String eMemberOf = existingUser.get(User.StaticField.MEMBEROF);

            // Only a differing value triggers the group service. A false return is only logged, so
            // it does not change the result returned to the caller.
            if (!StringUtils.equals(uMemberOf, eMemberOf)) {
                LOGGER.debug("modifyUser(): Group memberships do require " + "modification, User DN=" + userDN);
                LOGGER.debug("modifyUser(): Existing Group memberships=" + eMemberOf);
                LOGGER.debug("modifyUser(): Desired Group memberships=" + uMemberOf);
                                                    
                if (groupService.isProvisioningSupported()){
                    try {
                        if (groupService.modifyUserGroupMemberships(existingUser, user)) {
                            LOGGER.debug("modifyUser(); successfully modified User " +
                                    "Groups for: userDN=" + userDN + " to: " + uMemberOf);
                        } else {
                            LOGGER.debug("modifyUser(); failure modifying User Groups " +
                                    "for: userDN=" + userDN + " to: " + uMemberOf);
                        }
                    } catch (GroupServiceException e) {
                        throw new LdapClientException("Error on modifyUser() at modifyUserGroups: userDN=" + userDN, e);
                    }
                } else {
                    LOGGER.debug("modifyUser(): Group memberships require " +
                            "modification, User DN=" + userDN + ", group " +
                            "membership has changed but provisioning Groups is not supported");
                }
            } else {
                LOGGER.debug("modifyUser(): Group memberships do not require " + "modification, User DN=" +
                        userDN + ", group membership has not changed");
            }

        } catch (LDAPException e) {
            connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
            
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false);    	
            
            // Lists the attempted modifications only when the failure came after the list was
            // built. A failure inside getUser raises LdapClientException, which these catch
            // clauses do not handle, so it propagates directly.
            if (!modificationList.isEmpty()) {
                // for easier diagnosis, show List of modifications that was attempted
                StringBuffer showModifications = new StringBuffer("List of modifications for userDN=");
                showModifications.append(userDN);
                showModifications.append(" : ");
                for (Modification mod : modificationList) {
                    showModifications.append(mod.toString());
                    showModifications.append(" ");
                }
                LOGGER.warn(showModifications.toString());
            }

            throw new LdapClientException("Error on modifyUser(): userDN=" + userDN, e);
        } catch (LifecycleException e) {
            throw new LdapClientException("Error on modifyUser(): userDN=" + userDN, e);
        } finally {
            if (c != null) {
                if (connectionIsUsable) {
                    releaseConnection(c);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: " + "replacing with a new connection");
                    releaseUnusableConnection(c);
                }
                c = null;
            }
        }
        return userModifiedResult;
    }

    @Override
    public boolean deleteUser(String userDN) throws LdapClientException {
        assertStarted();

        if (userDN == null) {
            throw new LdapClientException("deleteUser(): Invalid request: " +
                                          "null User DN");
        }

        boolean userDeleted = false;
        LDAPConnection c = null;
        boolean connectionIsUsable = true;

        try {
            c = connectionPool.getConnection();
            ldapReachable.compareAndSet(false, true);		

            /*
             * does user with the same DN exist?
             */
            LOGGER.debug("deleteUser(): Confirm User exists with DN=" + userDN);
            // Fetches only identifying attributes. They are enough to build the User handed to the
            // group service after the entry itself is gone.
            String[] fieldNames = new String[]{User.StaticField.DN.getFieldName(), User.StaticField.UID.getFieldName(), "cn"};
            SearchResultEntry entry = c.getEntry(userDN, fieldNames);

            if (entry != null) {
                // The User is built before the delete because the entry can't be read afterwards,
                // and the group service needs it for deleteUserFromGroups.
                User u = userHelper.buildUserFromEntry(userDN, fieldNames, entry, config.getUuidAttributeName());

                LOGGER.debug("deleteUser(): User exists, attempting delete on User DN=" + userDN);
                LDAPResult ldapResult = c.delete(new DeleteRequest(userDN));

                if (ldapResult.getResultCode() == ResultCode.SUCCESS) {
                    userDeleted = true;
                    LOGGER.debug("deleteUser(): User successfully deleted: DN=" + userDN);
                                                            
                    // The user is removed from groups after the entry is deleted. If that step
                    // throws, the method raises an exception even though the delete already
                    // succeeded.
                    if (groupService.isProvisioningSupported()) {
                        groupService.deleteUserFromGroups(u);
                    } else {
                        LOGGER.debug("deleteUser(): User DN=" + userDN + ", has groups assigned and was deleted, " +
                                "provisioning Groups is not supported");
                    }

                } else {
                    userDeleted = false;
                    LOGGER.error("deleteUser(): Failed: resultCode=" + ldapResult.getResultCode() +
                                    ", diagnostic message=" + ldapResult.getDiagnosticMessage());
                }
            } else {
                // A missing user is not an error, so repeated deletes of the same DN are harmless.
                LOGGER.warn("deleteUser(): ignoring request with DN=" + userDN +
                    " because the user does not exist");
            }
        } catch (LDAPException e) {
            connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());            
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false);
            throw new LdapClientException("deleteUser(): Error: LDAPException", e);          
        
        } catch(LifecycleException e){
            throw new LdapClientException("deleteUser(): Error: LifecycleException", e);
        }
        
        catch (GroupServiceException e) {
            throw new LdapClientException("deleteUser(): Error at deleteUserFromGroups", e);
        } finally {
            if (c != null) {
                if (connectionIsUsable) {
                    releaseConnection(c);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: " + "replacing with a new connection");
                    releaseUnusableConnection(c);
                }
                c = null;
            }
        }

        return userDeleted;
    }

    @Override
    public List<String> getOUs() throws LdapClientException {

        assertStarted();
        List<String> ouList = new ArrayList<>();

        LDAPConnection conn = null;
        boolean connectionIsUsable = true;
        try {
            conn = connectionPool.getConnection();
            ldapReachable.compareAndSet(false, true);    	

            String baseDN = config.getBaseDN();
            // Either the configured custom OU filter or (objectclass=organizationalUnit), never
            // both combined.
            Filter filter = createAllOUsFilter();

            // Initialize the search request
            SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, filter);

            LOGGER.debug("getOUs(): Searching for OUs with filter: " +
                    filter.toNormalizedString());

            LOGGER.debug("getOUs(): Paging enabled: " + config.isPagingEnabled());

            // The paging state stays null when paging is off. The loop below then runs exactly
            // once, because the while condition short-circuits before it reads ps.
            UnboundIdPagingState ps = null;

            if (config.isPagingEnabled()) {
                ps = new UnboundIdPagingState();
            }

            do {
                if (config.isPagingEnabled()) {
                    ps.page++;
                    LOGGER.debug("getOUs(): Paging enabled: starting page=" + ps.page);
                    ps.pageResultsCount = 0;
                    // Unlike searchUsersByOU, this control is marked critical. A server without
                    // paged-results support has to reject the search, typically with
                    // UNAVAILABLE_CRITICAL_EXTENSION, which the catch below explains in the log.
                    ps.resultsControl = new SimplePagedResultsControl(config.getPageSize(), ps.resumeCookie, true);
                    searchRequest.setControls(ps.resultsControl);
                }

                SearchResult searchResult = conn.search(searchRequest);
                List<SearchResultEntry> searchResultList = searchResult.getSearchEntries();
                // Read the attributes for each search result
                for (SearchResultEntry entry : searchResultList) {
                    String dn = entry.getDN();
                    LOGGER.debug("getOUs(): Found an OU element with DN: " + dn);
                    if (StringUtils.isNotEmpty(dn)) {
                        ouList.add(dn);
                    }

                    if (config.isPagingEnabled()) {
                        ps.pageResultsCount++;
                        ps.totalResultsCount++;
                    }
                }

                if (config.isPagingEnabled()) {
                    // Get the controls from search result to track pagination state
                    ps.resultsControl = SimplePagedResultsControl.get(searchResult);

                    // A response with no paged-results control ends the loop after the entries
                    // already collected, so the list holds only the first page.
                    if (ps.resultsControl == null) {
                        LOGGER.error("The LDAP sever doesn't support pagination, please enable pagination on LDAP "
                                + "server or disable pagination for LDC by adding: ldc.ldap.search.paging.enabled=false"
                                + " to your ldc.conf file");
                        ps.moreResults = false;
                    } else {
                        ps.moreResults = ps.resultsControl.moreResultsToReturn();
                        if (ps.moreResults) {
                            ps.resumeCookie = ps.resultsControl.getCookie();
                        }
                        LOGGER.debug("getOUs(): Paging enabled: completed page=" + ps.page + ", " +
                                "pageResultsCount=" + ps.pageResultsCount +
                                ", totalCount=" + ps.totalResultsCount + ", " +
                                "moreResults=" + ps.moreResults);
                    }
                }

            } while (config.isPagingEnabled() && ps.moreResults);

            //Always add Base DN to the list of OUs
            ouList.add(baseDN);

        } catch (LifecycleException e) {
            LOGGER.error("Error on getOUs()", e);
            throw new LdapClientException("Error on getOUs()", e);
        } catch (LDAPException exception) {
            // The diagnostic hints are logged only. The exception is still rethrown, and unlike
            // searchUsersByOU this method does not switch paging off.
            if (config.isPagingEnabled() && (exception.getResultCode() == ResultCode.UNAVAILABLE_CRITICAL_EXTENSION ||
                    exception.getExceptionMessage().toLowerCase().contains(UNAVAILABLE_CRITICAL_EXTENSION_MESSAGE))){
                LOGGER.error("Pagination might be disabled by the server, please enable pagination on LDAP server or "
                        + "disable pagination for LDC by adding: ldc.ldap.search.paging.enabled=false to your "
                        + "ldc.conf file");
            }
            // Logged whether or not paging is enabled, because a server size limit can also cut
            // off a single page that is larger than the limit.
            if (exception.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
                LOGGER.error("LDAP search exceeded the size limit. Consider enabling pagination using the following properties:"
                        + "ldc.ldap.search.paging.enabled=true"
                        + "ldc.ldap.search.paging.size=<page_size(Ex.:1000)>");
            }
            connectionIsUsable = ResultCode.isConnectionUsable(exception.getResultCode());
            if (ResultCode.CONNECT_ERROR.equals(exception.getResultCode()))
                ldapReachable.compareAndSet(true, false);            
            
            LOGGER.error("Error on getOUs()", exception);
            // The connected address is attached to the exception so callers can tell which pooled
            // server failed. It stays empty when the failure happened before a connection was
            // obtained.
            String host = "";
            if (conn != null) {
                host = conn.getConnectedIPAddress();
            }                               
            throw new LdapClientException("Error on getOUs()", exception, host);
            
        } finally {
            if (conn != null) {
                if (connectionIsUsable) {
                    releaseConnection(conn);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: " + "replacing with a new connection");
                    releaseUnusableConnection(conn);
                }
                conn = null;
            }
        }

        return ouList;
    }

    @Override
    public Set<String> getFields() throws LdapClientException {
        assertStarted();

        Set<String> fieldSet = new HashSet<>();
        LDAPConnection c = null;
        boolean connectionIsUsable = true;

        try {
            c = connectionPool.getConnection();
            ldapReachable.compareAndSet(false, true);            	

            Schema schema = c.getSchema();

            if (schema != null) {
                // A HashSet merges the general, structural and auxiliary class lists, so an object
                // class listed in more than one is processed only once.
                final Set<ObjectClassDefinition> objectClasses = new HashSet<>();
                objectClasses.addAll(schema.getObjectClasses());

                boolean addedMoreObjectClasses = objectClasses.addAll(schema.getStructuralObjectClasses());
                if (addedMoreObjectClasses) LOGGER.debug("getFields : additional structural object classes was added");

                addedMoreObjectClasses = objectClasses.addAll(schema.getAuxiliaryObjectClasses());
                if (addedMoreObjectClasses) LOGGER.debug("getFields : additional auxiliary object classes was added");

                for (ObjectClassDefinition ocd : objectClasses) {
                    LOGGER.debug("getFields : processing objectClass : " + ocd.getNameOrOID() + " definition: " + ocd.toString());

                    // Passing true asks the SDK to include attributes inherited from superior
                    // classes, so each class contributes its full required and optional set.
                    Set<AttributeTypeDefinition> reqAttrs = ocd.getRequiredAttributes(schema, true);
                    List<String> attrs = new ArrayList<>();

                    for (AttributeTypeDefinition atd : reqAttrs) {
                        if (atd.getNameOrOID() != null) fieldSet.add(atd.getNameOrOID());
                        attrs.add(atd.toString());
                    }
                    LOGGER.debug("getFields : getRequiredAttributes : {" +
                            String.join(";" + System.lineSeparator(), attrs) + "}");

                    Set<AttributeTypeDefinition> optAttrs = ocd.getOptionalAttributes(schema, true);
                    attrs = new ArrayList<>();

                    for (AttributeTypeDefinition atd : optAttrs) {
                        if (atd.getNameOrOID() != null) fieldSet.add(atd.getNameOrOID());
                        attrs.add(atd.toString());
                    }
                    LOGGER.debug("getFields : getRequiredAttributes : {" +
                            String.join(";" + System.lineSeparator(), attrs) + "}");
                }

            } else {
                LOGGER.error("Did not get directory schema: no fields will be " + "returned.");
            }

        } catch (LifecycleException e) {
            LOGGER.error("Error on getFields()", e);
            throw new LdapClientException("Error on getFields()", e);
        }
        catch (LDAPException e){
            connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false);
            LOGGER.error("Error on getOUs()", e);
            String host = "";
            if (c != null) {
                host = c.getConnectedIPAddress();
            }     
            throw new LdapClientException("Error on getFields()", e, host);
        } finally {

            if (c != null) {
                if (connectionIsUsable) {
                    releaseConnection(c);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: " + "replacing with a new connection");
                    releaseUnusableConnection(c);
                }
                c = null;
            }
        }

        // The directory phase is finished at this point, so a connection failure above never gets
        // as far as adding the extra attributes.
        LOGGER.debug("getFields : all collected attributes from LDAP : " + String.join(";", fieldSet));

        // add the additional configured attributes
        String extraAttrs = config.getLdapExtraAttributes();
        if (StringUtils.isNotEmpty(extraAttrs)) {
            // For example, "mail, title,,dept" splits into "mail", " title", "" and "dept". The
            // empty piece is skipped, and the others are added trimmed as mail, title and dept.
            String[] eAttrs = extraAttrs.split(",");
            for (String attr : eAttrs) {
                if (StringUtils.isNotEmpty(attr)) fieldSet.add(attr.trim());
            }
            LOGGER.debug("getFields : getAdditionalConfiguredAttributes : {" +
                    String.join(";" + System.lineSeparator(), eAttrs) + "}");
        }

        LOGGER.debug("getFields : all attributes available : " + String.join(";", fieldSet));
        return fieldSet;
    }

    @Override
    public void reloadGroupCache(CancelFlag flag) throws LdapClientException {
        if (groupService != null) {
            try {
                groupService.reloadGroupCache(flag);                
            } catch (GroupServiceException e) {
                LOGGER.error("Error on reloadGroupCache()", e);
                throw new LdapClientException("Error on reloadGroupCache()", e);
            }
        }
    }

    @Override
    public void setForceCacheReload() {
        if (groupService != null) groupService.setForceCacheReload();
    }

    /**
     * Checks the lifecycle state, then returns an empty, newly created map, so no capability is
     * reported.
     */
    public Map<DirectoryCapabilities, Boolean> getDirectoryCapabilities() throws LdapClientException {    	
      assertStarted();

      // Stub out unused methods
      return new HashMap<>();
    }

    /**
     * Called first by the public operations that need the pool and helpers, so a stopped client
     * fails fast with a clear message instead of a null helper.
     */
    private void assertStarted() throws LdapClientException {
        if (!started) {
            throw new LdapClientException("UnboundIdLdapClient is not " +
         		                          "started");
      }
    }

    /**
     * Builds an OR of objectclass equality filters, one per configured user object class. For
     * example, {"person","user"} gives (|(objectclass=person)(objectclass=user)).
     */
    private Filter createUserSearchObjectClassesFilter() {

        List<Filter> objectClassFilters = new ArrayList<>();

        String[] userClasses = config.getUserSearchObjectClasses();

        for (String userClass: userClasses) {
            objectClassFilters.add(Filter.createEqualityFilter("objectclass", userClass));
        }

        return Filter.createORFilter(objectClassFilters);
    }

    /**
     * Returns null for a null or empty string instead of throwing, so callers treat "no filter"
     * uniformly. Only a non-empty string that fails to parse raises ConfigurationException.
     */
    private Filter createLdapScanSearchFilter(String filterStr) throws ConfigurationException {
        Filter f = null;

        if (StringUtils.isNotEmpty(filterStr)) {
            LOGGER.info("Creating search filter: " + filterStr);
            try {
                f = Filter.create(filterStr);
                LOGGER.info("Successfully created LDAP search filter='" + f.toNormalizedString() + "'");
            } catch (LDAPException e) {
                throw new ConfigurationException("Error creating additional " + "LDAP search filter from String value=" + filterStr, e);
            }
        } else {
            LOGGER.info("No search filter configured");
        }

        return f;
    }

    /**
     * Returns all matching entries under the OU, with the requested attributes, gathered in memory
     * across pages. Returns an empty list after raising a notification when the OU entry itself no
     * longer exists. It does not call assertStarted.
     */
    public List<SearchResultEntry> searchUsersByOU(String ouDN, Filter filter, String[] searchFields)
            throws LdapClientException {

        List<SearchResultEntry> resultsList = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest(ouDN, SearchScope.SUB, filter, searchFields);
        // Referral following is enabled so users held on referred servers are included. getOUs
        // leaves the request's default in place.
        searchRequest.setFollowReferrals(true);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("searchUsersByOU(): Searching for users in OU=" + ouDN);
            LOGGER.debug("searchUsersByOU(): Paging enabled: " + pagingEnabled);
            LOGGER.debug("searchUsersByOU(): " + JvmUtil.getCurrentMemoryFootprintMessage());
        }

        UnboundIdPagingState ps = null;

        // Reads the instance field rather than the configuration, so once a call has turned paging
        // off, later calls run unpaged.
        if (pagingEnabled) {
            ps = new UnboundIdPagingState();
        }

        LDAPConnection c = null;
        boolean connectionIsUsable = true;

        try {
            c = connectionPool.getConnection();
            ldapReachable.compareAndSet(false, true);            

            // Checking the OU entry first separates "the OU was removed" from "the OU has no
            // users". Only the first case raises a notification.
            SearchResultEntry entry = c.getEntry(ouDN);

            if (entry != null) {
                do {
                    if (pagingEnabled) {
                        ps.page++;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("searchUsersByOU(): Paging enabled: starting page=" + ps.page + ", " +
                                    JvmUtil.getCurrentMemoryFootprintMessage());
                        }

                        ps.pageResultsCount = 0;

                        // No criticality argument is passed, so the control is non-critical and a
                        // server may answer without paging, which the check below handles.
                        ps.resultsControl = new SimplePagedResultsControl(pageSize, ps.resumeCookie);

                        searchRequest.setControls(ps.resultsControl);
                    }

                    SearchResult searchResult = c.search(searchRequest);
                    List<SearchResultEntry> searchResultCollection = searchResult.getSearchEntries();
                    // Every page is appended to one list. Memory use grows with the total result
                    // size, which is why the debug output reports the memory footprint per page.
                    resultsList.addAll(searchResultCollection);

                    if (pagingEnabled) {
                        ps.pageResultsCount += searchResultCollection.size();
                        ps.totalResultsCount += searchResultCollection.size();
                    }

                    if (pagingEnabled) {
                        ps.resultsControl = SimplePagedResultsControl.get(searchResult);

                        // the server may ignore the non-critical paging control
                        if (ps.resultsControl == null) {
                            ps.moreResults = false;
                        } else {
                            ps.moreResults = ps.resultsControl.moreResultsToReturn();
                            if (ps.moreResults) {
                                ps.resumeCookie = ps.resultsControl.getCookie();
                            }
                        }

                        LOGGER.debug("searchUsersByOU(): Paging enabled: completed " +
                                "page=" + ps.page + ", " +
                                "pageResultsCount=" + ps.pageResultsCount + ", " +
                                "totalCount=" + ps.totalResultsCount + ", " +
                                "moreResults=" + ps.moreResults);
                    }

                } while (pagingEnabled && ps.moreResults);
                // Normal exit after the last page. The final return below is reached only on the
                // missing-OU path, with an empty list.
                return resultsList;

            } else {
                 // The notification and the warning report the missing OU, and the method then
                 // returns an empty result instead of throwing.
                 String message = String.format("searchUsersByOU(): The previously selected OU %s is no longer available in LDAP ", ouDN);
                 NotificationEventService.getInstance().reportLdapExeption(message);
                 LOGGER.warn(message);
            }

        } catch (LifecycleException e) {
            LOGGER.error("searchUsersByOU(): LifecycleException: ouDN=" + ouDN, e);
            throw new LdapClientException("searchUsersByOU: LifecycleException: ouDN=" + ouDN, e);
        } catch (LDAPException e) {
            if ((pagingEnabled) &&
                    (e.getResultCode() == ResultCode.UNAVAILABLE_CRITICAL_EXTENSION ||
                            e.getExceptionMessage().toLowerCase().contains(UNAVAILABLE_CRITICAL_EXTENSION_MESSAGE))){
                LOGGER.error("Pagination might be disabled by the server, will try without paging.");
                // Only later calls benefit, because this call still throws below. The next search
                // on this instance then runs without a paging control.
                pagingEnabled = false;
            }
            if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
                LOGGER.error("LDAP search exceeded the size limit. Consider enabling pagination using the following properties:"
                        + "ldc.ldap.search.paging.enabled=true"
                        + "ldc.ldap.search.paging.size=<page_size(Ex.:1000)>");
            }
            
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false);   
            
            connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
            LOGGER.error(String.format("searchUsersByOU(): LDAPException: ouDN=: %s, caused by: %s", ouDN, e.getMessage() ));
            throw new LdapClientException(String.format("LDAPException during searchUsersByOU: %s", e.getMessage()), e);
            
        } finally {
            if (c != null) {
                // Like the public operations, the result code decides whether the connection goes
                // back to the pool or is discarded and replaced.
                if (connectionIsUsable) {
                    releaseConnection(c);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: " + "replacing with a new connection");
                    releaseUnusableConnection(c);
                }
                c = null;
            }
        }

        // Reached only when the OU entry was missing, so the list is always empty here.
        return resultsList;
    }

    /**
     * Walks up the DN until it finds an existing entry, then creates each missing OU on the way
     * back down, so parents always exist before their children. Returns true once the chain is
     * confirmed or created.
     */
    private boolean confirmOrCreateOUTree(String ouDN) throws LdapClientException {

        if (ouDN == null)
            throw new LdapClientException("createOUTree(): invalid null DN");

        SearchResultEntry result = ldapUtils.getEntityByDN(ouDN);
        if (result == null) {
            // For "ou=sales,ou=emea,dc=example,dc=com" the parent is "ou=emea,dc=example,dc=com",
            // the RDN attribute is "ou" and the name is "sales", so a missing sales OU is created
            // under emea.
            String parentDN = ouDN.substring(ouDN.indexOf(',') + 1);

            if (confirmOrCreateOUTree(parentDN)) {
                String rdn = ouDN.substring(0, ouDN.indexOf("="));
                String name = ouDN.substring(ouDN.indexOf('=') + 1, ouDN.indexOf(','));

                LOGGER.debug("createOuTree(): creating parent OU Entry=" + rdn + ": " + name + " for full DN= " + ouDN);
                List<Attribute> attrList = new ArrayList<>();
                attrList.add(new Attribute(rdn, name));

                String[] objectClasses = new String[]{"organizationalUnit"};
                // Every created level uses the organizationalUnit object class and takes its RDN
                // attribute from the DN itself.
                Entry ouEntry = ldapUtils.generateEntry(rdn, name, parentDN, objectClasses, attrList);
                addEntry(ouEntry);

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one entry using a pooled connection. A non-success result code is only logged, and only
     * exceptions reach the caller.
     */
    private boolean addEntry(Entry entry) throws LdapClientException {

        if (entry == null) {
            throw new LdapClientException("invalid null Entry");
        }

        boolean entryAdded = false;

        LDAPConnection c = null;

        try {
            c = connectionPool.getConnection();
            ldapReachable.compareAndSet(false, true);            

            LDAPResult result = c.add(new AddRequest(entry));

            if (result.getResultCode() == ResultCode.SUCCESS) {
                LOGGER.debug("addEntry(): successsfully added LDAP Entry with DN=" + entry.getDN());
            } else {
                LOGGER.error("addEntry(): error adding LDAP Entry with DN=" + entry.getDN());
            }

        } catch (LifecycleException e) {
            LOGGER.error("addEntry(): LifecycleException", e);
            throw new LdapClientException("addEntry(): LifecycleException", e);
        } catch (LDAPException e) {
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false); 
            LOGGER.error("addEntry(): LDAPException", e);
            throw new LdapClientException("addEntry(): LDAPException attempting to add entry DN=" + entry.getDN(), e);
        } finally {
            if (c != null) {
                // Unlike the public operations, the connection always goes back to the pool as
                // usable, whatever exception occurred.
                releaseConnection(c);
                c = null;
            }
        }

        return entryAdded;
    }

    /**
     * Returns a connection to the pool without ever throwing. Failures are logged, and a connect
     * error lowers the reachability flag, so callers can use it safely in finally blocks.
     */
    private void releaseConnection(LDAPConnection c) {
        if (c == null) {
            NullPointerException e = new NullPointerException("null " + "LDAPConnection");
            LOGGER.warn("Cannot release null LDAPConnection to pool", e);
            return;
        }

        // The pool's exceptions are swallowed here so that releasing a connection can't replace
        // the exception the operation itself is propagating.
        try {
              connectionPool.releaseConnection(c);
              c = null;
        } catch (LDAPException e) {           
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false);   
            LOGGER.warn("LDAPException received on releaseConnection", e);
            c = null;
        } catch (LifecycleException e) {
            LOGGER.warn("LifecycleException received on releaseConnection", e);
            c = null;
        }
        finally {c = null;}
    }

    /**
     * Hands a connection whose last result code marked it unusable to the pool's
     * unusable-connection path, which the callers' debug messages describe as replacing it.
     * Failures are logged and never rethrown, as in releaseConnection.
     */
    private void releaseUnusableConnection(LDAPConnection c) {
        if (c == null) {
            NullPointerException e = new NullPointerException("null " + "LDAPConnection");
            LOGGER.warn("Cannot release unusable null LDAPConnection", e);
            return;
        }

        try {
            connectionPool.releaseUnusableConnection(c);
            c = null;
        } catch (LDAPException e) {
            if (ResultCode.CONNECT_ERROR.equals(e.getResultCode()))
                ldapReachable.compareAndSet(true, false);   
            LOGGER.warn("LDAPException received on releaseUnusableConnection", e);
            c = null;
        } catch (LifecycleException e) {
            LOGGER.warn("LifecycleException received on " +
                    "releaseUnusableConnection", e);
            c = null;
        }
        finally {c = null;}
    }

    /**
     * The custom OU filter fully replaces the default. For example, a configured
     * (objectclass=container) finds containers only, not organizational units.
     */
    private Filter createAllOUsFilter() {
        Filter orgUnitFilter = null;
        if (customOusLdapSearchFilter != null) {
            orgUnitFilter = customOusLdapSearchFilter;
        } else {
            orgUnitFilter = Filter.createEqualityFilter("objectclass", "organizationalUnit");
        }
        return orgUnitFilter;
    }
}
