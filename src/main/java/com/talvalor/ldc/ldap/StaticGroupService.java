/*
 * Reads and changes static LDAP group membership through a pool of UnboundID connections, for the
 * groupOfUniqueNames, groupOfNames and posixGroup object classes chosen at construction.
 * Membership lookups take one of two routes. With caching off, they search the directory live for
 * groups whose member attribute holds the user's DN or uid. With caching on, they scan an
 * in-memory snapshot of every group and its member values, which reloadGroupCache builds. The
 * snapshot is a CachedGroupData that is swapped in whole under lockGroupService; readers copy the
 * reference under the lock and then use it without holding it. Add, modify and delete operations
 * find their target groups in that snapshot, or in one loaded per call when caching is off, and
 * send one LDAP modify per group.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.StringUtils;
import com.talvalor.ldc.util.UserUtils;
import com.unboundid.ldap.sdk.Attribute;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticGroupService implements GroupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticGroupService.class);

    /**
     * Comma-separated list used when no classes are configured; its entries name every type
     * LdapGroupType knows, and the constructor's error message quotes it as the supported set.
     */
    public static final String GROUP_SEARCH_CLASSES_DEFAULT = "groupOfUniqueNames,groupOfNames,posixGroup";

    private final CancelFlag cancelFlag;
    /**
     * Gates the extra debug logging per group entry, per objectClass value and per lookup in the
     * load and membership paths.
     */
    private final Boolean debug;
    /**
     * When true, membership reads and provisioning use cachedGroup; when false,
     * getGroupMemberships searches live and provisioning loads its own snapshot on each call.
     */
    private final Boolean cacheEnabled;
    /**
     * When true, reloadGroupCache loads on every call; when false, it loads only while no snapshot
     * exists yet.
     */
    private final Boolean cacheReloadSync;
    private final UnboundIdLdapConnectionPool connectionPool;
    /**
     * Entries requested per page in the simple paged results control; read only when pagingEnabled
     * is true.
     */
    private final int pageSize;
    private final String baseDn;
    private final boolean pagingEnabled;
    /**
     * Canonical class names, trimmed and respelled by the constructor; groupTypes holds the
     * matching enum values in the same order.
     */
    private final String[] objectClasses;
    private final List<LdapGroupType> groupTypes;

    /**
     * Guards cachedGroup and lastTimeCacheLoaded. Readers hold it only long enough to copy the
     * reference, while a reload holds it for the whole load, so two reloads never run at once.
     */
    ReentrantLock lockGroupService;

    /**
     * Current snapshot, null until the first successful reload; it is replaced whole rather than
     * changed in place.
     */
    private CachedGroupData cachedGroup;

    /**
     * Wall-clock milliseconds at the end of the last published reload, 0 before any;
     * reloadGroupCache compares against it to skip a load another thread finished while this one
     * waited.
     */
    private long lastTimeCacheLoaded;

    /**
     * Throws only on an unknown object class; every other argument is stored without checks.
     */
    public StaticGroupService(String baseDn, UnboundIdLdapConnectionPool connectionPool, boolean pagingEnabled,
                              int pageSize, CancelFlag cancelFlag, Boolean debug, String classes,
                              Boolean cacheEnabled, Boolean cacheReloadSync) throws GroupServiceException {

        this.connectionPool = connectionPool;
        this.pagingEnabled = pagingEnabled;
        this.pageSize = pageSize;
        this.baseDn = baseDn;
        this.cancelFlag = cancelFlag;
        this.debug = debug;
        this.cacheEnabled = cacheEnabled;
        this.cacheReloadSync = cacheReloadSync;

        this.lockGroupService = new ReentrantLock();

        this.lastTimeCacheLoaded = 0;

        // A null or empty setting falls back to the three default classes.
        if (StringUtils.isEmpty(classes)) {
            classes = GROUP_SEARCH_CLASSES_DEFAULT;
        }

        this.objectClasses = classes.split(",");
        this.groupTypes = new ArrayList<>();

        // Each entry is trimmed and looked up case-insensitively, then replaced by the enum's
        // spelling, so ' posixgroup' becomes 'posixGroup'; an unknown name stops construction, and
        // a name listed twice is kept twice.
        for (int i = 0; i < objectClasses.length; i++) {
            objectClasses[i] = objectClasses[i].trim();
            LdapGroupType groupType = LdapGroupType.getByObjectClass(objectClasses[i]);
            if (groupType == null) {
                throw new GroupServiceException("Unknown group object class: '" + objectClasses[i] +
                        "': supported object classes=" + GROUP_SEARCH_CLASSES_DEFAULT);
            }
            groupTypes.add(groupType);
            objectClasses[i] = groupType.getObjectClass();
        }
    }

    /**
     * Returns the list (Set<String>) of group DNs for the provided user DN
     *
     * @param userDn the DN of the searched user
     * @param directGroupDNList Set of strings (group DNs that the user was directly assigned to)
     * @see com.talvalor.ldc.ldap.GroupService#getGroupMemberships(java.lang.String, java.util.Set)
     */
    @Override
    public Set<String> getGroupMemberships(final String userDn, final Set<String> directGroupDNList)
            throws GroupServiceException {

        // A new set is built on every call, so callers get an empty set rather than null when
        // nothing is found or the cache is not yet loaded.
        Set<String> userGroups = new HashSet<>();

        if (debug) {
            LOGGER.debug("StaticGroupService getGroupMemberships :: cacheEnabled = " + cacheEnabled);
        }
        if (cacheEnabled) {
            // The reference is copied under the lock and used after release, so a reload that
            // swaps cachedGroup meanwhile does not disturb this lookup.
            CachedGroupData localCachedGroupData = null;
            lockGroupService.lock();
            try {
                localCachedGroupData = cachedGroup;
            } finally {
                lockGroupService.unlock();
            }

            if (localCachedGroupData != null) {
                // posixGroup members are uids, so the user's uid is read when the cache holds one.
                String uid = localCachedGroupData.hasPosixGroups ? getUserUid(userDn) : null;
                Set<String> memberOf = localCachedGroupData.getMemberOfLdapGroup(userDn, uid);
                userGroups.addAll(memberOf);
                if (debug) {
                    LOGGER.debug("StaticGroupService getGroupMemberships :: number of groups = " + userGroups.size());
                }
            } else {
                // A missing snapshot gives an empty result: it is neither an error nor a fallback
                // to a live search.
                LOGGER.debug("The static groups cache has not been loaded: cannot return group memberships for user DN: "
                        + userDn);
            }
        } else {
            // Caching off means one live LDAP search per call, run against the configured base DN.
            userGroups.addAll(searchGroupMemberships(baseDn, userDn));
        }

        return userGroups;
    }

    /**
     * Creates or reuses the cache by getting LdapGroupRef objects into a map
     * then create or reuse the cachedGroup object to point of the map
     *
     * @param cancelFlag the cancel flag
     * @see com.talvalor.ldc.ldap.GroupService#reloadGroupCache(com.talvalor.ldc.ldap.CancelFlag)
     */
    @Override
    public void reloadGroupCache(CancelFlag cancelFlag) throws GroupServiceException {

        // With caching off the method does nothing at all.
        if (cacheEnabled) {
            // Without sync reloads only the first load runs; later calls keep the existing
            // snapshot.
            if (cachedGroup == null || cacheReloadSync) {
                // The flag is required because loadCachedGroupData reads it before and during the
                // search.
                if (cancelFlag == null) {
                    LOGGER.error("Error on StaticGroupService.reloadGroupCache: CancelFlag is null");
                    throw new GroupServiceException("Error on StaticGroupService.reloadGroupCache: CancelFlag is null");
                }
                // Time is taken before waiting for the lock. If thread A reads 1000 and thread B
                // reads 1005, and A then loads and sets lastTimeCacheLoaded to 1500, B finds 1005
                // < 1500 and skips a second full load.
                long localReloadCacheTime = System.currentTimeMillis();
                lockGroupService.lock();
                try {
                    if (localReloadCacheTime >= lastTimeCacheLoaded) {
                        // Loaded with members, since cached lookups scan member values; a search
                        // failure propagates and leaves the previous snapshot in place.
                        CachedGroupData cacheGroupData = loadCachedGroupData(cancelFlag, true);
                        // A load cancelled midway returns a partial map, so checking the flag
                        // again keeps a cancelled load from being published.
                        if (cacheGroupData != null && !cancelFlag.isCancelled()) {
                            cachedGroup = cacheGroupData;
                            lastTimeCacheLoaded = System.currentTimeMillis();
                        }
                    }
                } finally {
                    lockGroupService.unlock();
                }
            }
            // Logged on every call with caching on, including calls that skipped the load.
            LOGGER.info("After load group cache : " + JvmUtil.getCurrentMemoryFootprintMessage());
        }
    }

    /** (non-Javadoc)
     * @see com.talvalor.ldc.ldap.GroupService#isProvisioningSupported()
     */
    @Override
    public boolean isProvisioningSupported() {
        // Static groups can be written, so callers may use the add, modify and delete methods
        // below.
        LOGGER.debug("Provisioning to groups is supported for static groups");
        return true;
    }

    /** (non-Javadoc)
     * @see com.talvalor.ldc.ldap.GroupService#setForceCacheReload()
     */
    @Override
    public void setForceCacheReload() {
        // Nothing to do for static groups
    }

    /** (non-Javadoc)
     * @see com.talvalor.ldc.ldap.GroupService#modifyUserGroupMemberships(com.talvalor.ldc.model.User,
     * com.talvalor.ldc.model.User)
     */
    @Override
    public boolean modifyUserGroupMemberships(final User ldapUser, final User userModified) throws GroupServiceException {

        // Stays false only when no snapshot is available; otherwise modifyUserGroups returns true
        // even when single group changes failed.
        boolean result = false;

        if (ldapUser == null) {
            throw new GroupServiceException("modifyUserGroupMemberships: null User");
        }

        if (userModified == null) {
            throw new GroupServiceException("modifyUserGroupMemberships: null User");
        }

        CachedGroupData localCachedGroupData = null;
        // Caching on but never loaded leaves localCachedGroupData null, so no change is made and
        // false is returned.
        if (this.cacheEnabled) {
            this.lockGroupService.lock();
            try {
                localCachedGroupData = this.cachedGroup;
            } finally {
                this.lockGroupService.unlock();
            }
        } else {
            // The per-call snapshot skips member values, since modifying needs only the
            // DN-to-group lookup.
            localCachedGroupData = loadCachedGroupData(this.cancelFlag, false);
        }

        if (localCachedGroupData != null) {
            ConcurrentMap<String, LdapGroupRef> availableGroups = localCachedGroupData.getAvailableGroups();
            result = modifyUserGroups(ldapUser, userModified, availableGroups);
        }

        return result;
    }

    /**
     * @see com.talvalor.ldc.ldap.GroupService#addUserToGroups(com.talvalor.ldc.model.User)
     */
    @Override
    public void addUserToGroups(final User user) throws GroupServiceException {

        if (user == null) {
            throw new GroupServiceException("addUserToGroups: null User");
        }

        CachedGroupData localCachedGroupData = null;
        if (this.cacheEnabled) {
            this.lockGroupService.lock();
            try {
                localCachedGroupData = this.cachedGroup;
            } finally {
                this.lockGroupService.unlock();
            }
        } else {
            // Adding needs only the group refs keyed by DN, so member values are not loaded.
            localCachedGroupData = loadCachedGroupData(this.cancelFlag, false);
        }

        // With caching on and no snapshot yet, the call returns without adding anything.
        if (localCachedGroupData != null) {
            ConcurrentMap<String, LdapGroupRef> availableGroups = localCachedGroupData.getAvailableGroups();
            addUserToGroups(user, availableGroups);
        }
    }

    /** (non-Javadoc)
     * @see com.talvalor.ldc.ldap.GroupService#deleteUserFromGroups(com.talvalor.ldc.model.User)
     */
    @Override
    public void deleteUserFromGroups(final User user) throws GroupServiceException {

        if (user == null) {
            throw new GroupServiceException("deleteUserFromGroups: null User");
        }

        CachedGroupData localCachedGroupData = null;
        if (this.cacheEnabled) {
            this.lockGroupService.lock();
            try {
                localCachedGroupData = this.cachedGroup;
            } finally {
                this.lockGroupService.unlock();
            }
        } else {
            // Deletion finds groups by scanning member values, so this load includes members,
            // unlike the add and modify paths.
            localCachedGroupData = loadCachedGroupData(this.cancelFlag, true);
        }

        if (localCachedGroupData != null) {

        	String userDn = user.get(User.StaticField.DN);

        	// Groups are found by scanning member values for this exact DN, or uid for posixGroup.
        	Set<LdapGroupRef> memberOf = localCachedGroupData.getMemberOfLdapGroupRef(userDn, user.get(User.StaticField.UID));
        	if (memberOf != null && memberOf.size() > 0) {

        	    LOGGER.debug("deleteUserFromGroups(): found " + memberOf.size() +
        	            " group memberships for for User DN=" + userDn);
        	    // A non-success result for one group is only logged and the loop goes on; an
        	    // LDAPException wrapped by deleteUserFromGroup ends the loop and propagates.
        	    for (LdapGroupRef ldapGroupRef : memberOf) {
        	    	// The value deleted is the one the group type holds, as addUserToGroups writes it.
        	    	if (deleteUserFromGroup(user.get(ldapGroupRef.type.getUserAttributesName()[0]), ldapGroupRef)) {
        	            LOGGER.debug("deleteUserFromGroups(): successfully deleted User DN=" + userDn +
        	            " from membership in Group DN=" + ldapGroupRef.getDn());
        	    	} else {
                        LOGGER.debug("deleteUserFromGroups(): failed to delete User DN=" + userDn +
                        " from membership in Group DN=" + ldapGroupRef.getDn());
        	    	}
        	    }

        	    LOGGER.debug("deleteUserFromGroups(): Finished removing group memberships for for User DN=" + userDn);
        	} else {
        	    LOGGER.debug("deleteUserFromGroups(): no group memberships for for User DN=" + userDn);
        	}
        }
    }

    /**
     * Loads the LdapGroupRef objects of all groups, keyed by lower-cased Group DN
     *
     * @param cancelFlag the cancel flag
     * @param  loadMembers a boolean indicating whether to load the members of each group or not
     * @return the loaded group data, or null if cancelled before starting
     * @throws GroupServiceException if searching the groups fails.
     */
    private CachedGroupData loadCachedGroupData(CancelFlag cancelFlag, final boolean loadMembers) throws GroupServiceException {

        // Stays null when the flag is already set on entry, and callers treat null as nothing to
        // do.
        CachedGroupData cacheGroupData = null;

        if (!cancelFlag.isCancelled()) {

            Map<String, LdapGroupRef> groupsMap = new HashMap<>();
            LDAPConnection connection = null;
            // Set to false only when the LDAP error says the connection can no longer be used, so
            // that the finally block hands it back as unusable.
            boolean connectionIsUsable = true;

            try {

                connection = this.connectionPool.getConnection();

                // Find all the LDAP Groups of the configured classes
                Filter filter = createGroupsFilter();

                // Subtree search from baseDn for the OR of the configured classes. No attribute
                // list is given, so entries come back with their user attributes, including
                // objectClass and the membership attribute.
                SearchRequest searchRequest = new SearchRequest(this.baseDn, SearchScope.SUB, filter);

                LOGGER.debug("StaticGroupService.loadCachedGroupData(): Searching for LDAP Groups with filter: " + filter.toNormalizedString());

                // Null when paging is off, so the loop runs exactly once.
                UnboundIdPagingState pagingState = null;
                LOGGER.debug("StaticGroupService.loadCachedGroupData(): Paging enabled: " + this.pagingEnabled);
                if (this.pagingEnabled) {
                    pagingState = new UnboundIdPagingState();
                }

                do {

                    // Checked before each page; a cancel breaks out, and the groups collected so
                    // far still become the result.
                    if (cancelFlag.isCancelled()) {
                        LOGGER.debug("StaticGroupService.loadCachedGroupData():: Searching for LDAP Groups canceled on page "
                                + (pagingState != null ? pagingState.page : 0));
                        break;
                    }

                    // Each page sends a fresh control carrying the cookie from the previous page,
                    // null on the first. The control is marked critical, so a server without
                    // paging support fails the search with UNAVAILABLE_CRITICAL_EXTENSION instead
                    // of answering unpaged.
                    if (this.pagingEnabled) {
                        pagingState.page++;
                        LOGGER.debug("StaticGroupService.loadCachedGroupData(): Paging enabled: starting page=" + pagingState.page);
                        pagingState.pageResultsCount = 0;
                        pagingState.resultsControl = new SimplePagedResultsControl(this.pageSize, pagingState.resumeCookie, true);
                        searchRequest.setControls(pagingState.resultsControl);
                    }

                    SearchResult searchResult = connection.search(searchRequest);
                    for (SearchResultEntry entry : searchResult.getSearchEntries()) {

                        String dn = entry.getDN();
                        LdapGroupType groupType = null;
                        if (this.debug) {
                            LOGGER.debug("Found an LDAP Group with DN: " + dn);
                        }

                        // An entry may list several objectClass values; the first one
                        // LdapGroupType knows decides the group type, and the inner loop stops
                        // there.
                        String[] values = entry.getAttributeValues("objectClass");
                        if (values != null) {

                            for (String value : values) {

                                if (this.debug) {
                                    LOGGER.debug("Checking LDAP Group Entry objectClass: " + value);
                                }
                                groupType = LdapGroupType.getByObjectClass(value);
                                if (groupType == null) {
                                    LOGGER.debug("Ignoring LDAP Group Entry objectClass: " + value);
                                    continue;
                                }
                                if (this.debug) {
                                    LOGGER.debug("LDAP Group Type=" + groupType.getObjectClass());
                                }

                                // An entry with an empty DN is logged and skipped.
                                if (StringUtils.isNotEmpty(dn)) {

                                    LdapGroupRef ldapGroupRef = new LdapGroupRef(groupType, dn);
                                    // Keyed by lower-cased DN so that lookups from memberOf values
                                    // ignore case; a second entry with the same lower-cased DN
                                    // replaces the first.
                                    groupsMap.put(dn.toLowerCase(), ldapGroupRef);
                                    LOGGER.debug("Added LDAP Group for Type=" + groupType.getObjectClass() + ", DN=" + dn);

                                    // Member values are stored as the server returns them, without
                                    // normalization, and these are the strings the exact-match
                                    // lookups in CachedGroupData compare against.
                                    if (loadMembers) {
                                        Attribute memberAttr = entry.getAttribute(groupType.getMembershipAttrName());
                                        if (memberAttr != null) {
                                            String[] members = memberAttr.getValues();
                                            for (String member : members) {
                                                ldapGroupRef.addMember(member);
                                            }
                                        }
                                    }

                                } else {
                                    LOGGER.error("Error on StaticGroupService.loadCachedGroupData(): no Group DN value");
                                }
                                break;
                            }

                            // Counted for each entry that has objectClass values, whether or not
                            // one of them was recognized.
                            if (this.pagingEnabled) {
                                pagingState.pageResultsCount++;
                                pagingState.totalResultsCount++;
                            }
                        }
                    }

                    // The server's response control tells whether more pages remain; a missing
                    // control, or moreResultsToReturn being false, ends the loop.
                    if (this.pagingEnabled) {
                        pagingState.resultsControl = SimplePagedResultsControl.get(searchResult);

                        if (pagingState.resultsControl != null) {
                            pagingState.moreResults = pagingState.resultsControl.moreResultsToReturn();
                            if (pagingState.moreResults) {
                                pagingState.resumeCookie = pagingState.resultsControl.getCookie();
                            }
                        } else {
                            pagingState.moreResults = false;
                        }

                        LOGGER.debug("loadCachedGroupData(): Paging enabled: completed page="
                                + pagingState.page
                                + ", pageResultsCount=" + pagingState.pageResultsCount
                                + ", totalCount=" + pagingState.totalResultsCount
                                + ", moreResults=" + pagingState.moreResults);
                    }

                } while (this.pagingEnabled && pagingState.moreResults);

            } catch (LifecycleException e) {
                // Raised by the connection pool, and wrapped so that callers see only
                // GroupServiceException.
                LOGGER.error("Error on getGroups()", e);
                throw new GroupServiceException("Error on loadCachedGroupData()", e);
            } catch (LDAPException e) {
                if (this.pagingEnabled && e.getResultCode() == ResultCode.UNAVAILABLE_CRITICAL_EXTENSION) {
                    LOGGER.error("Pagination might be disabled by the server, will try without paging.");
                }
                if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
                    LOGGER.error("LDAP search exceeded the size limit. Consider enabling pagination using the following properties:ldc.ldap.search.paging.enabled=trueldc.ldap.search.paging.size=<page_size(Ex.:1000)>");
                }
                // Decides which release path the finally block takes; for example a server-down
                // code marks the connection unusable, while a size-limit error leaves it usable.
                connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
                LOGGER.error("Error on loadCachedGroupData()", e);
                throw new GroupServiceException("Error on loadCachedGroupData()", e);
            } finally {
                // Runs on success and on failure, so the connection always goes back to the pool,
                // through the unusable path when it was marked so.
                if (connection != null) {
                    if (connectionIsUsable) {
                        releaseConnection(connection);
                    } else {
                        LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
                        releaseUnusableConnection(connection);
                    }
                    connection = null;
                }
            }

            // The search completed without exception, so groupsMap holds all found groups
            cacheGroupData = new CachedGroupData(groupsMap);
        }

        return cacheGroupData;
    }

    /**
     * Adds the supplied User to every known Group listed in the user's memberOf value
     *
     * @param user     the user
     * @param availableGroupsMap    A map of the available ldapGroup objects keyed by DN
     * @throws GroupServiceException if any error occurs
     */
    private void addUserToGroups(final User user, final ConcurrentMap<String, LdapGroupRef> availableGroupsMap) throws GroupServiceException {

        LDAPConnection connection = null;

        try {

            connection = this.connectionPool.getConnection();

            String userDN = user.get(User.StaticField.DN);
            String memberOfStr = user.get(User.StaticField.MEMBEROF);

            // A user with no memberOf value is added to no groups.
            if (memberOfStr != null) {

                // commons-lang3 split drops empty tokens, so 'cn=a,dc=x;;cn=B,dc=x' yields two
                // DNs. Each is lower-cased, e.g. to 'cn=b,dc=x', to match the snapshot keys, and
                // the lower-cased form is also the DN the modify request targets.
                String[] groupDNArray = org.apache.commons.lang3.StringUtils.split(memberOfStr, ";");
                for (int i = 0; i < groupDNArray.length; i++) {

                    String groupDN = groupDNArray[i].toLowerCase();
                    LdapGroupRef ldapGroupRef = availableGroupsMap.get(groupDN);
                    if (ldapGroupRef != null) {

                        // For groupOfNames and groupOfUniqueNames this is the user's DN, and for
                        // posixGroup the uid.
                        String userValue = user.get(ldapGroupRef.type.getUserAttributesName()[0]);
                        Modification groupMembershipMod =
                                new Modification(ModificationType.ADD, ldapGroupRef.getType().getMembershipAttrName(), userValue);
                        ModifyRequest modifyRequest = new ModifyRequest(groupDN, groupMembershipMod);

                        LOGGER.debug("addUserToGroups(): Attempting to add User DN=" + userValue + " to Group DN=" + groupDN +
                                ", Group Type=" + ldapGroupRef.getType().getObjectClass());
                        try {
                            // One modify per group on a single connection; a non-success result is
                            // only logged, while an LDAPException aborts the remaining groups and
                            // propagates.
                            LDAPResult ldapResult = connection.modify(modifyRequest);
                            if (ldapResult.getResultCode() == ResultCode.SUCCESS) {
                                LOGGER.debug("addUserToGroups(): Successfully added User DN=" + userValue + " to Group DN=" + groupDN +
                                        ", Group Type=" + ldapGroupRef.getType().getObjectClass());

                            } else {
                                LOGGER.debug("addUserToGroups(): Failed for User DN=" + userValue +
                                    ", Group DN=" + groupDN +
                                    ", Group Type=" + ldapGroupRef.getType().getObjectClass());
                            }
                        } catch (LDAPException e) {
                            LOGGER.error("addUserToGroups(): Error adding User DN=" + userValue + " as member to existing group DN=" + groupDN, e);
                            throw new GroupServiceException("addUserToGroups(): Error adding User DN=" + userValue +
                                    " as member to existing group DN=" + groupDN, e);
                        }

                    } else {
                        // A memberOf DN that is not in the snapshot is skipped with a warning
                        // rather than failing the call.
                        LOGGER.warn("addUserToGroups(): Cannot add User DN=" + userDN + " to Group DN=" + groupDN +
                                ", the Group is not in the known Groups Types Map");
                    }
                }
            }

        } catch (LDAPException e) {
            // This catch and the next cover getting the connection from the pool; modify failures
            // are already wrapped by the inner catch.
            throw new GroupServiceException("Error on addUserToGroups()", e);
        } catch (LifecycleException e) {
            throw new GroupServiceException("Error on addUserToGroups()", e);
        } finally {
            if (connection != null) {
                releaseConnection(connection);
                connection = null;
            }
        }
    }

    /**
     * Compares existingUser to modifiedUser group memberships and applies the modifications to LDAP
     *
     * @param existingUser - User with current group memberships
     * @param modifiedUser - User with the desired group memberships
     * @param availableGroupsMap   A map of the available ldapGroup objects keyed by DN
     */
    private boolean modifyUserGroups(final User existingUser, final User modifiedUser,
                                     final ConcurrentMap<String, LdapGroupRef> availableGroupsMap) throws GroupServiceException {

        // Both users must carry the same DN string, compared case-sensitively; otherwise nothing
        // is changed.
        String eDN = existingUser.get(User.StaticField.DN);
        String userDN = modifiedUser.get(User.StaticField.DN);
        if (!eDN.equals(userDN)) {
            throw new GroupServiceException("modifyUserGroups(): failed: user DN values do not match!");
        }

        String eMemberOf = existingUser.get(User.StaticField.MEMBEROF);
        String uMemberOf = modifiedUser.get(User.StaticField.MEMBEROF);
        // Equal memberOf strings short-circuit and make no LDAP calls.
        if (StringUtils.equals(eMemberOf, uMemberOf)) {
            LOGGER.debug("modifyUserGroups(): No need to modify the group memberships: userDN" +
        		modifiedUser.get(User.StaticField.DN) );
            return true;
        }

        // The lists are compared with List.contains, an exact case-sensitive match, and are
        // lower-cased only for the snapshot lookup. Example: existing [A, B] and modified [B, C]
        // add C, then delete A.
        List<String> eGroupDNList = UserUtils.parseGroupDNList(existingUser);
        List<String> uGroupDNList = UserUtils.parseGroupDNList(modifiedUser);

        // Check for modified user group membership for groups where the user was added
        for (String uGroupDN : uGroupDNList) {
            if (!eGroupDNList.contains(uGroupDN)) {
                LdapGroupRef uGroupRef = availableGroupsMap.get(uGroupDN.toLowerCase());
                if (uGroupRef != null) {
                	// The value added is the user attribute the group type stores: the DN, or the
                	// uid for posixGroup.
                	String userValue = modifiedUser.get(uGroupRef.type.getUserAttributesName()[0]);
                	// A false result is logged and the loop continues; an exception from
                	// addUserToGroup propagates and stops every remaining add and delete.
                	if (addUserToGroup(userValue, uGroupRef)) {
                		LOGGER.debug("modifyUserGroups(): Add User DN=" + userDN + " to Group DN=" + uGroupDN + " successful");
                	} else {
                		LOGGER.debug("modifyUserGroups(): Added User DN=" + userDN + " to Group DN=" + uGroupDN + " failed");
                	}
                } else {
                    LOGGER.warn("modifyUserGroups(): Add User DN=" + userDN + " to Group DN=" + uGroupDN + " failed: no available LdapGroupRef");
                }
            }
        }

        // Check for modified user group membership for groups where the user was deleted
        for (String eGroupDN : eGroupDNList) {
            // Deletions run only after every add has been attempted.
            if (!uGroupDNList.contains(eGroupDN)) {
                LdapGroupRef eGroupRef = availableGroupsMap.get(eGroupDN.toLowerCase());
                if (eGroupRef != null) {
                	// The value to remove is read from the modified user, using the group type's
                	// first user attribute.
                	String userValue = modifiedUser.get(eGroupRef.type.getUserAttributesName()[0]);
                	if (deleteUserFromGroup(userValue, eGroupRef)) {
                		LOGGER.debug("modifyUserGroups(): Delete User DN=" + userDN + " from Group DN=" + eGroupDN + " successful");
                	} else {
                		LOGGER.warn("modifyUserGroups(): Delete User DN=" + userDN + " from Group DN=" + eGroupDN + " failed");
                	}
                } else {
                    LOGGER.warn("modifyUserGroups(): Delete User DN=" + userDN + " from Group DN=" + eGroupDN + " failed: no available LdapGroupRef with LdapGroupType static");
                }
            }
        }

        // Returned whatever the individual results were; failures show only in the log.
        return true;
    }

    /**
     * Adds the supplied User to the supplied Group
     *
     * @param ldapGroupRef the LDAP group to add the supplied User to
     * @throws GroupServiceException for failures contacting LDAP
     */
    private boolean addUserToGroup(final String userDN, final LdapGroupRef ldapGroupRef) throws GroupServiceException {

    	boolean userAddedToGroup = false;
        LDAPConnection connection = null;
        try {

            // Each call takes and returns its own pooled connection, so modifyUserGroups uses one
            // connection per changed group.
            connection = this.connectionPool.getConnection();

            String groupDN = ldapGroupRef.getDn();

            // ADD of a single value to the group's membership attribute, e.g. member for
            // groupOfNames or memberUid for posixGroup; the value is whatever the caller read for
            // that group type.
            Modification groupMembershipMod = new Modification(ModificationType.ADD,
                    ldapGroupRef.getType().getMembershipAttrName(),
                    userDN);
            ModifyRequest modifyRequest = new ModifyRequest(groupDN, groupMembershipMod);

            try {
                LDAPResult ldapResult = connection.modify(modifyRequest);
                // True only on SUCCESS; any other result code is logged with the server's
                // diagnostic message and gives false.
                if (ldapResult.getResultCode() == ResultCode.SUCCESS) {
                	userAddedToGroup = true;
                	LOGGER.debug("addUserToGroup(): succeeded for user DN=" + userDN + ", groupDN=" + groupDN);
                } else {
                	userAddedToGroup = false;
                	LOGGER.error("addUserToGroup(): modify failed for user DN=" + userDN + ", groupDN=" + groupDN +
                			", resultCode=" + ldapResult.getResultCode() +
                			", diagnostic message=" + ldapResult.getDiagnosticMessage());
                }
            }
            catch (LDAPException e) {
                LOGGER.error("addUserToGroup(): Error adding User DN=" +
                		userDN + " as member to existing group DN=" + groupDN, e);
                throw new GroupServiceException("addUserToGroup(): Error adding User DN=" +
                        userDN + " as member to existing group DN=" + groupDN, e);
            }
        } catch (LDAPException e) {
            // This catch and the next cover only acquiring the connection; the inner catch already
            // wraps modify failures.
            throw new GroupServiceException("addUserToGroup(): LDAPException", e);
        } catch (LifecycleException e) {
            throw new GroupServiceException("addUserToGroup(): LifecycleException", e);
        } finally {
            if (connection != null) {
                releaseConnection(connection);
                connection = null;
            }
        }

        return userAddedToGroup;
    }

    /**
     * Deletes the supplied User from the supplied Group
     *
     * @param ldapGroupRef the LDAP group to delete the supplied User from
     * @throws GroupServiceException for failures contacting LDAP
     */
    private boolean deleteUserFromGroup(final String userDN, final LdapGroupRef ldapGroupRef) throws GroupServiceException {

    	boolean userDeletedFromGroup = false;
        LDAPConnection connection = null;
        try {

            connection = this.connectionPool.getConnection();

            String groupDN = ldapGroupRef.getDn();

            // DELETE of this one value leaves the other members untouched; the value has to match
            // a stored member under the attribute's matching rule for the server to accept it.
            Modification groupMembershipMod = new Modification(ModificationType.DELETE,
                    ldapGroupRef.getType().getMembershipAttrName(),
                    userDN);
            ModifyRequest modifyRequest = new ModifyRequest(groupDN, groupMembershipMod);

            try {
                LDAPResult ldapResult = connection.modify(modifyRequest);
                if (ldapResult.getResultCode() == ResultCode.SUCCESS) {
                	userDeletedFromGroup = true;
                	LOGGER.debug("deleteUserFromGroup(): succeeded for user DN=" + userDN + ", groupDN=" + groupDN);
                } else {
                	userDeletedFromGroup = false;
                	LOGGER.error("deleteUserFromGroup(): modify failed for user DN=" + userDN + ", groupDN=" + groupDN +
                			", resultCode=" + ldapResult.getResultCode() +
                			", diagnostic message=" + ldapResult.getDiagnosticMessage());
                }
            }
            catch (LDAPException e) {
                LOGGER.error("Error adding User DN=" +
                		userDN + " as member to existing group DN=" + groupDN, e);
                throw new GroupServiceException("Error deleting User DN=" +
                        userDN + " as member from existing group DN=" + groupDN, e);
            }
        } catch (LDAPException e) {
            throw new GroupServiceException("Error on deleteUserFromGroup()", e);
        } catch (LifecycleException e) {
            throw new GroupServiceException("Error on deleteUserFromGroup()", e);
        } finally {
            if (connection != null) {
                releaseConnection(connection);
                connection = null;
            }
        }

        return userDeletedFromGroup;
    }

    /**
     * Releases the LDAPConnection back to the pool
     *
     * @param connection the LDAPConnection
     */
    private void releaseConnection(LDAPConnection connection) {
        // A null argument is logged with a stack trace that points at the caller, then ignored.
        if (connection == null) {
        	NullPointerException e = new NullPointerException("null LDAPConnection");
        	LOGGER.warn("Cannot release null LDAPConnection to pool", e);
    		return;
        }

        // Release failures are logged rather than thrown, because callers release from finally
        // blocks, where a throw would replace the exception already in flight.
        try {
            this.connectionPool.releaseConnection(connection);
            connection = null;
        } catch (LDAPException e) {
            LOGGER.warn("LDAPException received on releaseConnection", e);
            connection = null;
        } catch (LifecycleException e) {
            LOGGER.warn("LifecycleException received on releaseConnection", e);
            connection = null;
        }
        finally {
        	connection = null;
        }
    }

    /**
     * Releases the unusable LDAPConnection back to the pool
     *
     * @param connection the LDAPConnection
     */
    private void releaseUnusableConnection(LDAPConnection connection) {
        if (connection == null) {
        	NullPointerException e = new NullPointerException("null LDAPConnection");
        	LOGGER.warn("Cannot release unusable null LDAPConnection", e);
    		return;
        }

        try {
            // Handed back through the pool's unusable path rather than the normal one; failures
            // are logged, as in releaseConnection.
            this.connectionPool.releaseUnusableConnection(connection);
            connection = null;
        } catch (LDAPException e) {
            LOGGER.warn("LDAPException received on releaseUnusableConnection", e);
            connection = null;
        } catch (LifecycleException e) {
            LOGGER.warn("LifecycleException received on releaseUnusableConnection", e);
            connection = null;
        }
        finally {
        	connection = null;
        }
    }

    /**
     * Returns the filter for the groups search.
     *
     * @return the filter for the groups search
     */
    private Filter createGroupsFilter() {

        // With the default classes the result is
        // (|(objectclass=groupOfUniqueNames)(objectclass=groupOfNames)(objectclass=posixGroup)); a
        // single class still gives an OR with one element.
        List<Filter> groupsClassFilter = new ArrayList<Filter>();

        // One filter per configured group class
        for (LdapGroupType groupType : this.groupTypes) {
            Filter objectClassFilter = Filter.createEqualityFilter("objectclass",
                    groupType.getObjectClass());
            groupsClassFilter.add(objectClassFilter);
        }

        // Build OR-filter
        return Filter.createORFilter(groupsClassFilter);
    }

    /**
     * Returns the uid of the supplied user entry, the value posixGroup members hold.
     *
     * @param userDn the user DN
     * @return the uid, null if the entry or its uid is missing
     * @throws GroupServiceException if any error occurs
     */
    private String getUserUid(final String userDn) throws GroupServiceException {

        try {
            // One extra LDAP read through the same pool, made for each cached lookup when the
            // snapshot holds posixGroups; the first uid value is returned.
            SearchResultEntry userEntry = new UnboundIdLdapUtils(this.connectionPool).getEntityByDN(userDn);
            return userEntry == null ? null : userEntry.getAttributeValue(User.StaticField.UID.getFieldName());
        } catch (LdapClientException e) {
            throw new GroupServiceException("Error on getUserUid()", e);
        }
    }

    /**
     * Searches for the groups memberships for the supplied userDN in the supplied baseDN.
     *
     * @param userDn     the userDn to be searched for
     * @param baseDN the base DN to search
     * @return the users groups, empty if user not found or not member of any group
     * @throws GroupServiceException if any error occurs
     */
    private List<String> searchGroupMemberships(final String baseDN, final String userDn) throws GroupServiceException {

        List<String> groupDNList = new ArrayList<String>();
        LOGGER.debug("Searching for Group memberships for User DN=" + userDn);

        LDAPConnection connection = null;

        try {

            connection = this.connectionPool.getConnection();

            // Get the LDAPEntry
            SearchResultEntry userEntry = connection.getEntry(userDn);

            if (userEntry != null) {

                Filter filter = createUserGroupsFilter(userEntry);
                // No applicable group type for this user gives an empty list; the finally block
                // still releases the connection.
                if (filter == null) {
                    return groupDNList;
                }

                // The filter matches groups whose membership attribute holds the user's DN or uid.
                SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, filter);
                LOGGER.debug("Searching for Group memberships with filter: " + filter.toNormalizedString());
                LOGGER.debug("searchGroupMemberships(): Paging enabled: " + this.pagingEnabled);

                UnboundIdPagingState pagingState = null;
                if (this.pagingEnabled) {
                    pagingState = new UnboundIdPagingState();
                }

                do {

                    if (cancelFlag.isCancelled()) {
                        LOGGER.warn("searchGroupMemberships(): :: Searching for LDAP Groups canceled on page "
                                + (pagingState != null ? pagingState.page : 0));
                        break;
                    }

                    // Unlike the full load, this control is non-critical, so a server without
                    // paging support may answer unpaged, and the then-missing response control
                    // ends the loop after one pass.
                    if (this.pagingEnabled) {
                        pagingState.page++;
                        LOGGER.debug("searchGroupMemberships(): Paging enabled: starting page=" + pagingState.page);
                        pagingState.pageResultsCount = 0;
                        pagingState.resultsControl = new SimplePagedResultsControl(this.pageSize, pagingState.resumeCookie);
                        searchRequest.setControls(pagingState.resultsControl);
                    }

                    SearchResult searchResult = connection.search(searchRequest);

                    for (SearchResultEntry entry : searchResult.getSearchEntries()) {

                        String groupDN = entry.getDN();
                        LOGGER.debug("Found User membership in Group DN: " + groupDN);
                        // Group DNs are collected as the server spells them.
                        groupDNList.add(groupDN);

                        if (this.pagingEnabled) {
                            pagingState.pageResultsCount++;
                            pagingState.totalResultsCount++;
                        }
                    }

                    if (this.pagingEnabled) {
                        pagingState.resultsControl = SimplePagedResultsControl.get(searchResult);
                        if (pagingState.resultsControl != null) {
                            pagingState.moreResults = pagingState.resultsControl.moreResultsToReturn();
                            if (pagingState.moreResults) {
                                pagingState.resumeCookie = pagingState.resultsControl.getCookie();
                            }
                        } else {
                            pagingState.moreResults = false;
                        }
                        LOGGER.debug("searchGroupMemberships(): Paging enabled: completed page=" + pagingState.page
                                + ", pageResultsCount=" + pagingState.pageResultsCount
                                + ", totalCount=" + pagingState.totalResultsCount
                                + ", moreResults=" + pagingState.moreResults);
                    }

                } while (this.pagingEnabled && pagingState.moreResults);

            } else {
                // Not an error: the user may have been deleted in LDAP recently
                LOGGER.debug("searchGroupMemberships(): The user was deleted in LDAP, group membership can't be obtained for userDn: "
                    + userDn);
            }

        } catch (LifecycleException e) {
            LOGGER.error("Error on searchGroupMemberships()", e);
            throw new GroupServiceException("Error on searchGroupMemberships()", e);
        } catch (LDAPException e) {
            // Unlike loadCachedGroupData, every LDAPException here returns the connection through
            // the normal release path.
            if (this.pagingEnabled && e.getResultCode() == ResultCode.UNAVAILABLE_CRITICAL_EXTENSION) {
                LOGGER.error("Pagination might be disabled by the server, will try without paging.");
            }
            if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
                LOGGER.error("LDAP search exceeded the size limit. Consider enabling pagination using the following properties:ldc.ldap.search.paging.enabled=trueldc.ldap.search.paging.size=<page_size(Ex.:1000)>");
            }
            LOGGER.error("Error on searchGroupMemberships()", e);
            throw new GroupServiceException("Error on searchGroupMemberships()", e);
        } finally {
            if (connection != null) {
                releaseConnection(connection);
                connection = null;
            }
        }

        return groupDNList;
    }

    /**
     * Returns the filter for the groups a user is member of.
     *
     * @param userEntry the LDAP user entry
     * @return the filter for the user's groups
     */
    private Filter createUserGroupsFilter(final SearchResultEntry userEntry) {

        List<Filter> subFilterList = new ArrayList<Filter>();

        // this is an OR of AND filters..each one individually representing a group objectClass and a user
        for (LdapGroupType groupType : this.groupTypes) {

            // A type applies when one of its user attributes is the DN, which every entry has, or
            // is present on the entry; a user without a uid therefore gets no posixGroup clause.
            boolean hasGroupAttribute = false;
            for (String userAttrName : groupType.getUserAttributesName()) {
                if (User.StaticField.DN.getFieldName().equalsIgnoreCase(userAttrName) || userEntry.hasAttribute(userAttrName)) {
                    hasGroupAttribute = true;
                }
            }

            if (hasGroupAttribute) {
                Filter objectClassFilter = Filter.createEqualityFilter("objectclass", groupType.getObjectClass());

                Filter memberAttrFilter = createGroupMemberAttrFilter(groupType, userEntry);

                Filter andFilterForGroupType = Filter.createANDFilter(objectClassFilter, memberAttrFilter);

                subFilterList.add(andFilterForGroupType);
            } else {
                LOGGER.debug("createUserGroupsFilter, groupType: " + groupType.getObjectClass()
                        + " the user hasn't the group fields: " +  Arrays.toString(groupType.getUserAttributesName()));
            }
        }

        // Example with a DN-only user and the default classes:
        // (|(&(objectclass=groupOfUniqueNames)(uniquemember=<dn>))(&(objectclass=groupOfNames)(member=<dn>))).
        // A single clause is used bare, and none gives null, which searchGroupMemberships turns
        // into an empty result.
        Filter filter = null;
        if (subFilterList.size() > 1) {
            filter = Filter.createORFilter(subFilterList);
        } else if (subFilterList.size() == 1) {
            filter = subFilterList.get(0);
        } else {
            LOGGER.error("No group objectClass/User subfilter because no group object classes configured");
        }

        return filter;
    }

    /**
     * Returns the filter for a group and user.
     *
     * @param groupType the group type (POSIX, static)
     * @param userEntry the user LDAP entry
     * @return the member filter
     */
    private Filter createGroupMemberAttrFilter(final LdapGroupType groupType, final SearchResultEntry userEntry) {

        Filter memberAttrFilter = null;
        String[] userMemberAttrs = groupType.getUserAttributesName();

        List<Filter> memberAttrFilters = new ArrayList<Filter>();

        // The DN field maps to the entry DN; any other attribute contributes only its first value,
        // and empty values add no clause.
        for (String userMemberAttr : userMemberAttrs) {
            String userField = null;
            if (User.StaticField.DN.getFieldName().equalsIgnoreCase(userMemberAttr)) {
                userField = userEntry.getDN();
            } else {
                userField = userEntry.getAttributeValue(userMemberAttr);
            }
            if (StringUtils.isNotEmpty(userField)) {
                memberAttrFilters.add(Filter.createEqualityFilter(groupType.getMembershipAttrName(), userField));
            }
        }

        // Several values are OR-ed together, while a single one is used as a bare equality filter.
        if (memberAttrFilters.size() > 1) {
            memberAttrFilter = Filter.createORFilter(memberAttrFilters);
        } else {
            memberAttrFilter = memberAttrFilters.get(0);
        }

        return memberAttrFilter;
    }

    /**
     * Snapshot of the loaded groups, shared by concurrent readers once published; the callers in
     * this class only read the map after construction.
     */
    class CachedGroupData {

        private final ConcurrentMap<String, LdapGroupRef> availableGroups;
        private final boolean hasPosixGroups;

        public CachedGroupData(final Map<String, LdapGroupRef> ldapGroups) {

            // Copied into a ConcurrentHashMap sized to the group count, with load factor 0.9 and
            // concurrency level 1, sizing hints for a map written once and then read.
            this.availableGroups = new ConcurrentHashMap<>(ldapGroups.size(), (float) 0.9, 1);
            this.availableGroups.putAll(ldapGroups);
            // Computed once, so that getGroupMemberships reads the user's uid from LDAP only when
            // some cached group is a posixGroup.
            this.hasPosixGroups = ldapGroups.values().stream().anyMatch(g -> LdapGroupType.POSIX_GROUP == g.type);
        }

        /**
         * Returns a map of the available ldapGroup objects keyed by DN
         *
         * @return  the map
         * @see     java.util.concurrent.ConcurrentMap
         */
        ConcurrentMap<String, LdapGroupRef> getAvailableGroups() {
            // Returns the map itself, keyed by lower-cased group DN.
            return this.availableGroups;
        }

        /**
         * Returns a set of DNs of the LDAP Groups that the userDn is a member of
         *
         * @param userDn  the user DN
         * @param uid  the user's uid, which posixGroup members hold
         * @return the Set of DNs
         */
        Set<String> getMemberOfLdapGroup(final String userDn, final String uid) {

            Set<String> memberOf = new HashSet<String>();

            if (StringUtils.isNotEmpty(userDn)) {
                Collection<LdapGroupRef> groups = this.availableGroups.values();
                Iterator<LdapGroupRef> iter = groups.iterator();
                while (iter.hasNext()) {
                    LdapGroupRef group = iter.next();
                    // Membership is an exact, case-sensitive match of the user DN, or of the uid
                    // for posixGroup, against the stored member values, so a DN spelled with
                    // different case or spacing is not found. Each call scans every cached group.
                    if (group.members.contains(LdapGroupType.POSIX_GROUP == group.type ? uid : userDn)) {
                        // The returned DNs keep the server's spelling, not the lower-cased map
                        // key.
                        memberOf.add(group.getDn());
                    }
                }
            }

            return memberOf;
        }


        /**
         * Returns a set of the LDAP Groups that the userDn is a member of
         *
         * @param userDn  the user DN
         * @param uid  the user's uid, which posixGroup members hold
         * @return the Set of LdapGroupRef objects
         */
        Set<LdapGroupRef> getMemberOfLdapGroupRef(final String userDn, final String uid) {

        	Set<LdapGroupRef> memberOf = new HashSet<LdapGroupRef>();

            if (StringUtils.isNotEmpty(userDn)) {
                Collection<LdapGroupRef> groups = this.availableGroups.values();
                Iterator<LdapGroupRef> iter = groups.iterator();
                while (iter.hasNext()) {
                    LdapGroupRef group = iter.next();
                    // Same scan as getMemberOfLdapGroup, but it keeps the refs that deletion needs
                    // for the group type and DN; they go into a HashSet, so LdapGroupRef equals
                    // and hashCode decide duplicates.
                    if (group.members.contains(LdapGroupType.POSIX_GROUP == group.type ? uid : userDn)) {
                        memberOf.add(group);
                    }
                }
            }

            return memberOf;
        }
    }

    /**
     * This class represents the LDAP Group object class.
     */
    public class LdapGroupRef {

        private final LdapGroupType type;
        private final String dn;

        /**
         * Trimmed, lower-cased DN compared by equals.
         */
        private final String normalizedDN;
        /**
         * Raw values of the membership attribute; filled only when the load asked for members, and
         * empty otherwise.
         */
        private final Set<String> members;

        public LdapGroupRef(LdapGroupType type, String dn) throws IllegalArgumentException {

        	// final fields must be non-null
            if (type == null) {
                throw new IllegalArgumentException("illegal null LdapGroupType");
            }
            if (dn == null) {
                throw new IllegalArgumentException("illegal null LdapGroup DN");
            }

            this.type = type;
            this.dn = dn;
            this.normalizedDN = dn.trim().toLowerCase();
        	this.members = new HashSet<>();
        }

        public LdapGroupType getType() {
            return type;
        }

        public String getDn() {
            return dn;
        }

        /**
         * Empty values are skipped, duplicates collapse in the set, and values are kept exactly as
         * given, so later matching is exact.
         */
        public void addMember(String memberDn) {
            if (StringUtils.isNotEmpty(memberDn)) {
                this.members.add(memberDn);
            }
        }

        /**
         * Overrides Object.equals()
         *
         * @param o the object reference with which to compare
         * @return boolean true if this object is the same as the obj argument; false otherwise.
         */
        @Override
        public boolean equals(Object o) {

        	// safe to compare to null: returns false
            if (o == null) {
                return false;
            }

            // check for self-comparison
            if (o == this) {
                return true;
            }

            if (!(o instanceof LdapGroupRef)) {
                return false;
            }

            // cast only after the instanceof check
            LdapGroupRef other = (LdapGroupRef)o;

            // Enum constants compare by identity.
            if (this.type != other.getType()) {
                return false;
            }

            // Two refs are equal only when type, normalized DN, member count and finally hash code
            // all agree; the hash folds in the raw DN and every member value.
            if (!this.normalizedDN.equals(other.normalizedDN)) {
                return false;
            }

            if (!this.normalizedDN.equals(other.getDn().trim().toLowerCase())) {
                return false;
            }

            if (this.members.size() != other.members.size()) {
                return false;
            }

            return (this.hashCode() == other.hashCode());
        }

        /**
         * Overrides Object.hashCode()
         *
         * @return an arbitrary integer
         */
        @Override
        public int hashCode() {

            // 31-multiplier combination of type, raw DN and member set. The set's hash changes
            // when members are added, so a ref must not gain members after being put in a
            // hash-based set.
            int h = 17;

            h = 31 * h + this.type.hashCode();
            h = 31 * h + this.dn.hashCode();
            h = 31 * h + this.members.hashCode();

            return h;
        }
    }

    enum LdapGroupType {

        /**
         * Each constant names the object class, the group attribute holding members, and the user
         * fields whose value goes into it; the first user field is the one written on add and
         * delete.
         */
        GROUP_OF_UNIQUE_NAMES("groupOfUniqueNames", "uniquemember", new String[] {User.StaticField.DN.getFieldName()}),
        GROUP_OF_NAMES("groupOfNames", "member", new String[] {User.StaticField.DN.getFieldName()}),
        POSIX_GROUP("posixGroup", "memberUid", new String[] {User.StaticField.UID.getFieldName()});

        /**
         * Built once in the static block, keyed by lower-cased object class, so lookups ignore
         * case.
         */
        private static Map<String, LdapGroupType> objectClassToLdapGroupTypeMap;

        // These are the values the Enum knows about
        private final String objectClass;
        private final String membershipAttrName;
        private final String[] userAttributesName;

        // This create map to retrieve Enum by Object Class (representing a group type)
        static {
            objectClassToLdapGroupTypeMap = new HashMap<String, LdapGroupType>();
            for (LdapGroupType groupType : LdapGroupType.values()) {
                objectClassToLdapGroupTypeMap.put(groupType.getObjectClass().toLowerCase(), groupType);
            }
        }

        private LdapGroupType(String objectClass, String membershipAttrName, String[] userAttributesName) {
            this.objectClass = objectClass;
            this.membershipAttrName = membershipAttrName;
            this.userAttributesName = userAttributesName;
        }

        public static final LdapGroupType getByObjectClass(String objectClass) {
            // Null gives null, which the constructor and the loader treat as an unknown class.
            if (objectClass == null) {
                return null;
            }
            return objectClassToLdapGroupTypeMap.get(objectClass.toLowerCase());
        }

        public String getObjectClass() {
            return objectClass;
        }

        public String getMembershipAttrName() {
            return membershipAttrName;
        }

        /**
         * Returns the enum's own array, not a copy, so callers must not change it.
         */
        public String[] getUserAttributesName() {
            return userAttributesName;
        }
    }
}
