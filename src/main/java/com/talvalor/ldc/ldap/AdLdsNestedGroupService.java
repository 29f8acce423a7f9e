package com.talvalor.ldc.ldap;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.StringUtils;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link GroupService} directory services
 * interface that works with an ADLDS or LDS Directory Server.
 * This group service performs nested group membership reads (it doesn't support write operations).
 * When the cache is enabled, all groups and their nested parents are loaded into memory
 * and memberships are resolved from that cache; otherwise memberships are searched
 * on the server for each user.
 */
public class AdLdsNestedGroupService implements GroupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdLdsNestedGroupService.class);
    // Filter used to get available groups from the ADLDS server
    private static final String GROUP_FILTER = "(objectClass=group)";
    private static final String MEMBER_OF_ATTRIBUTE = "memberOf";
    private static final String MEMBER_OF_ATTRIBUTE_RANGE = "memberOf;range=";

    private final CancelFlag cancelFlag;

    private final Boolean debug;

    private final Boolean cacheEnabled;
    private final Boolean cacheReloadSync;

    private final UnboundIdLdapConnectionPool connectionPool;
    private final int pageSize;
    private final boolean pagingEnabled;
    // The base DN to search for the ad group
    private final String baseDn;

    /**
     * Guards only the swap and read of cachedGroup, not the cached data itself.
     */
    ReentrantLock lockGroupService;

    /**
     * Null until the first load finishes.
     */
    private CachedGroupData cachedGroup;

    /**
     * Creates a new instance of this group service with the given
     * configuration parameters.
     *
     * @param baseDn the base Dn to search for group memberships
     * @param connectionPool server connection pool
     * @param pagingEnabled paged search support
     * @param pageSize page size for paged search
     * @param cancelFlag cancel flag for searches
     * @param debug Debug flag with verbose log messages
     * @param cacheEnabled cacheNestedGroups
     * @param cacheReloadSync reload the cache on every reload request
     *
     * @throws GroupServiceException declared by the constructor signature
     */
    public AdLdsNestedGroupService(String baseDn, UnboundIdLdapConnectionPool connectionPool,
                              boolean pagingEnabled, int pageSize, CancelFlag cancelFlag, Boolean debug, Boolean cacheEnabled, Boolean cacheReloadSync)
    throws GroupServiceException {
        this.connectionPool = connectionPool;
        this.pagingEnabled = pagingEnabled;
        this.pageSize = pageSize;
        this.baseDn = baseDn;
        this.cancelFlag = cancelFlag;
        this.debug = debug;
        this.cacheEnabled = cacheEnabled;
        this.cacheReloadSync = cacheReloadSync;
        lockGroupService = new ReentrantLock();
    }



    /* (non-Javadoc)
     * @see GroupService#getGroupMemberships(java.lang.String, java.util.Set)
     */
    @Override
    public Set<String> getGroupMemberships(String userDn, Set<String> directGroupDNList)
    throws GroupServiceException {
        Set<String> userGroups = new HashSet<String>();
        CachedGroupData localCachedGroupData = null;
        //Get cached data locally
        lockGroupService.lock();
        try {
            localCachedGroupData = cachedGroup;
        }
        finally {
            lockGroupService.unlock();
        }
        LOGGER.debug("AdLdsNestedGroupService getGroupMemberships :: localCachedGroupData size : " + localCachedGroupData + " , directGroupDNList size " + directGroupDNList.size());
        // A null cache means caching is off, no load has finished yet, or the load was cancelled
        // before it started. In that case the server is searched for this user, and
        // directGroupDNList is not used.
        if (localCachedGroupData != null) {
            // get all user group memberships from the cache
            for (String directGroupDn :  directGroupDNList) {
                LOGGER.debug("AdLdsNestedGroupService before populateParentGroupsWithCachedGroups :: userDn: " + userDn + " , directGroupDNList size " + directGroupDNList.size());
                populateParentGroupsWithCachedGroups(directGroupDn, userGroups, localCachedGroupData);
                LOGGER.debug("AdLdsNestedGroupService after populateParentGroupsWithCachedGroups :: userGroupse size" + userGroups.size());
            }
        } else {
            try {
                userGroups = getAdLdsNestedGroupsByUser(userDn);
            } catch (LdapClientException e){
                LOGGER.error("Error on getGroupMemberships: " + e.getMessage(),e);
                throw new GroupServiceException("Error using ldapClient to get Available Groups by user " + userDn, e);
            }
        }
        return userGroups;
    }

    /**
     * No-op; reloads are controlled by cacheReloadSync instead.
     */
    @Override
    public void setForceCacheReload() {
        //Feature not implemented for this class
    }



    /* (non-Javadoc)
     * @see GroupService#reloadGroupCache(CancelFlag)
     */
    @Override
    public void reloadGroupCache(CancelFlag cancelFlag)
    throws GroupServiceException {
        // The server is read only when the cache is empty or cacheReloadSync is set; otherwise the
        // first loaded cache is kept.
        if (cacheEnabled) {
            if ((cachedGroup == null) || (cacheReloadSync))  {
                //refresh cache syncronously
                if (cancelFlag == null) {
                    LOGGER.error("Error on AdLdsNestedGroupService.reloadGroupCache: CancelFlag is null");
                    throw new GroupServiceException("Error on AdLdsNestedGroupService.reloadGroupCache: CancelFlag is null");
                }
                // Built outside the lock so readers are not blocked during the long server read;
                // only the reference swap is locked.
                CachedGroupData cacheGroupData = getCacheGroups(cancelFlag);
                lockGroupService.lock();
                try {
                    cachedGroup = cacheGroupData;
                }
                finally {
                    lockGroupService.unlock();
                }
            }
            LOGGER.info("After load group cache : " + JvmUtil.getCurrentMemoryFootprintMessage());
        }
    }


    @Override
    public boolean modifyUserGroupMemberships(User ldapUser, User userModified)
    throws GroupServiceException {
        // Always false; this service never writes memberships.
        return false;
    }

    @Override
    public void addUserToGroups(User user)
    throws GroupServiceException {
    }



    @Override
    public void deleteUserFromGroups(User user)
    throws GroupServiceException {
    }

    @Override
    public boolean isProvisioningSupported() {
        LOGGER.debug("Provisioning to groups is not implemented");
        return false;
    }



    private Map<String, LdapGroupRef> getGroups()
    throws GroupServiceException {

        Map<String, LdapGroupRef> groupsMap = new HashMap<String, LdapGroupRef>();
        LDAPConnection c = null;
        boolean connectionIsUsable = true;
        try {

            c = connectionPool.getConnection();

            Filter filter = Filter.create(GROUP_FILTER);
            // perform the search
            SearchRequest searchRequest = new SearchRequest(baseDn, SearchScope.SUB, filter);


            LOGGER.debug("AdLdsNestedGroupService.getGroups(): Searching for LDAP Groups with filter: " + filter.toNormalizedString());
            // Support paged search
            LOGGER.debug("AdLdsNestedGroupService.getGroups(): Paging enabled: " + pagingEnabled);


            UnboundIdPagingState ps = null;
            // ps is non-null only when paging is on, and every use of it below is guarded by
            // pagingEnabled. Without paging the do-while runs exactly once.
            if (pagingEnabled) {
                ps = new UnboundIdPagingState();
            }
            do {
                // On cancel the loop ends and the groups read so far are returned as a partial
                // map.
                if (cancelFlag.isCancelled()) {
                    LOGGER.debug("AdLdsNestedGroupService.getGroups():: Searching for LDAP Groups canceled on page " + (ps != null ? ps.page : 0));
                    break;
                } else {
                    if (pagingEnabled) {
                        ps.page++;
                        if (debug)
                            LOGGER.debug("getGroups(): Paging enabled: starting page=" + ps.page);

                        //reset current page results count
                        ps.pageResultsCount = 0;
                        // get new results control with the previous cookie
                        ps.resultsControl = new SimplePagedResultsControl(pageSize, ps.resumeCookie, true);
                        // set control in search
                        searchRequest.setControls(ps.resultsControl);
                    }
                    SearchResult searchResult = c.search(searchRequest);

                    for (SearchResultEntry entry: searchResult.getSearchEntries()) {
                        String dn = entry.getDN();
                        if (StringUtils.isNotEmpty(dn)) {
                            dn.intern();
                            LdapGroupRef ldapGroupRef = null;

                            // The map is keyed by the lower-cased DN. A parent named in a memberOf
                            // value and the parent's own entry, found later in the search, then
                            // share one LdapGroupRef whatever their case. The original-case DN is
                            // kept from whichever of the two is created first.
                            String dnLowerCase = dn.toLowerCase().intern();
                            if (groupsMap.containsKey(dnLowerCase)) {
                                ldapGroupRef = groupsMap.get(dnLowerCase);
                            } else {
                                //we are creating new group
                                ldapGroupRef = new LdapGroupRef(dn);
                                groupsMap.put(dnLowerCase, ldapGroupRef);
                                if (debug)
                                    LOGGER.debug("AdLdsNestedGroupService.getGroups(): Added LDAP Group with DN=" + dn);
                            }

                            // Look for the parent groups of this group
                            String[] memberOfvalues = entry.getAttributeValues(MEMBER_OF_ATTRIBUTE);
                            if (memberOfvalues != null) {
                                // A memberOf that is present but has no values is taken as the
                                // sign that the server sent the values in ranges, so they are
                                // fetched separately.
                                if (memberOfvalues.length == 0) {
                                    memberOfvalues = getMemberOfUsingRangeRetrival(c, entry);
                                }
                                if (debug)
                                    LOGGER.debug("AdLdsNestedGroupService.getGroups(): " + dn + ", total Parents: " + memberOfvalues.length);
                                for (String memberOfDn: memberOfvalues) {
                                    // Interned because the same parent DN shows up in the memberOf
                                    // of many groups. They then share one String instance in the
                                    // cache.
                                    memberOfDn = memberOfDn.intern();
                                    String memberOfDnLowerCase = memberOfDn.toLowerCase().intern();
                                    LdapGroupRef ldapParentGroupRef = null;
                                    // A parent may be created here as a placeholder before its own
                                    // entry arrives. When it does arrive, the existing object is
                                    // reused and gets its own parents added.
                                    if (groupsMap.containsKey(memberOfDnLowerCase)) {
                                        ldapParentGroupRef = groupsMap.get(memberOfDnLowerCase);
                                    } else {
                                        //we are creating new group
                                        ldapParentGroupRef = new LdapGroupRef(memberOfDn);
                                        groupsMap.put(memberOfDnLowerCase, ldapParentGroupRef);
                                        if (debug)
                                            LOGGER.debug("Added LDAP Group with DN=" + memberOfDn);
                                    }
                                    ldapGroupRef.addMemberOf(ldapParentGroupRef);
                                }
                            }
                        } else {
                            LOGGER.error("Error on AdLdsNestedGroupService.getGroups(): no Group DN value");
                        }
                        if (pagingEnabled) {
                            ps.pageResultsCount++;
                            ps.totalResultsCount++;
                        }
                    } //for each result of current search request of the page
                    // check page result control/cookie. if there is a result control:
                    // we might have more pages and there is a cookie to use in the
                    // next request
                    if (pagingEnabled) {
                        ps.resultsControl = SimplePagedResultsControl.get(searchResult);

                        // No response control, or no more results, ends the loop; the cookie is
                        // carried only into the next page request.
                        if (ps.resultsControl != null) {
                            ps.moreResults = ps.resultsControl.moreResultsToReturn();
                            if (ps.moreResults) {
                                ps.resumeCookie = ps.resultsControl.getCookie();
                            }
                        } else {
                            ps.moreResults = false;
                        }
                        LOGGER.debug("getGroups(): Paging enabled: completed page=" + ps.page + ", pageResultsCount=" + ps.pageResultsCount + ", totalCount=" + ps.totalResultsCount + ", moreResults=" + ps.moreResults);
                    }
                } // end if not cancelled

                // loop at least once if paging is enable, more pages and no cancel
            } while (pagingEnabled && ps.moreResults);

            return groupsMap;
        } catch (LifecycleException e) {
            LOGGER.error("Error on getGroups()", e);
            throw new GroupServiceException("Error on getGroups()", e);
        } catch (LDAPException e) {
            // The paged control is sent as critical, so a server that cannot page rejects the
            // search with this result code.
            if (pagingEnabled && e.getResultCode() == ResultCode.UNAVAILABLE_CRITICAL_EXTENSION) {
                LOGGER.error("Pagination might be disabled by the server, will try without paging.");
            }
            if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
                LOGGER.error("LDAP search exceeded the size limit. Consider enabling pagination using the following properties:" +
                    "ldc.ldap.search.paging.enabled=true" +
                    "ldc.ldap.search.paging.size=<page_size(Ex.:1000)>");
            }
            // Decides below whether the connection goes back to the pool or is handed over to be
            // replaced.
            connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
            LOGGER.error("Error on getGroups()", e);
            throw new GroupServiceException("Error on getGroups()", e);
        } finally {
            if (c != null) {
                if (connectionIsUsable) {
                    releaseConnection(c);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
                    releaseUnusableConnection(c);
                }
                c = null;
            } // end if not null connection
        } // end try/catch/finally
    }

    /**
     * Adds all the group memberships for the given groupDn using
     * the cached groups as input.
     *
     * @param groupDn the original group DN to look for
     * @param currentGroups set with all the group membership found up to now
     * @param cachedGroupData the cached groups to look in
     */
    private void populateParentGroupsWithCachedGroups(String groupDn,
        Set<String> currentGroups, CachedGroupData cachedGroupData) {

        // re-validate if the Cancel Flag is set (useful for long running populateUserGroups operation)
        groupDn = groupDn.intern();
        // The flag is checked on every step so a long walk over many groups can stop early. Groups
        // added before that are kept.
        if (!cancelFlag.isCancelled()) {
            // Skipping DNs already in the set stops cycles and repeated walks over shared
            // ancestors. The result holds each direct group itself plus all its ancestors, in the
            // case given by the caller or by the cached DN.
            if (!currentGroups.contains(groupDn)) {
                currentGroups.add(groupDn);
                LdapGroupRef group = cachedGroupData.getLdapGroup(groupDn);
                if (group != null && group.getMemberOf() != null) {
                    for (LdapGroupRef parentGroup : group.getMemberOf()) {
                        populateParentGroupsWithCachedGroups(parentGroup.getDN(), currentGroups, cachedGroupData);
                    }
                }
            }
        }
    }

    /**
     * Reads a large memberOf one range at a time with "memberOf;range=start-finish", finding the
     * group again by objectGUID. The last range the server returns ends in "*", and that stops the
     * loop. If the cancel flag is set part way through, only the ranges read so far are returned.
     */
    private String[] getMemberOfUsingRangeRetrival(LDAPConnection c, SearchResultEntry entryGroup)
    throws LDAPException {
        List<String> memberOfList = new ArrayList<String>();

        // Large memberOf values are returned in ranges, so they are requested
        // range by range with *memberOf;range=start-finish*, searching the group by *objectGUID*.

        //getting *ObjectGUID*
        byte[] objectGUIDBinary = entryGroup.getAttributeValueBytes("objectGUID");

        // Define range step from the range returned with the group entry
        int rangeStep = rangeStepValue(entryGroup);
        //define filter with ObjectGUID equality
        Filter filter = Filter.createEqualityFilter("objectGUID",objectGUIDBinary);
        boolean hasMoreRanges = true;
        //define the first range
        int start = 0;
        // With a step of 1500 the first request is 0-1499. The next is 1500-2999, because start is
        // taken from finish before finish moves on.
        int finish = rangeStep - 1;

        // Request ranges until the server returns the last one, marked with a **\*** as finish value.
        while (hasMoreRanges){
            StringBuilder rangeAttribute = new StringBuilder(MEMBER_OF_ATTRIBUTE_RANGE).append(start).append("-").append(finish);
            if (debug)
                LOGGER.debug("AdLdsNestedGroupService: range attribute to request: " + rangeAttribute.toString());
            SearchRequest searchRequest = new SearchRequest(baseDn, SearchScope.SUB, filter);
            searchRequest.setAttributes(MEMBER_OF_ATTRIBUTE, rangeAttribute.toString());
            if (debug)
                LOGGER.debug("AdLdsNestedGroupService: Searching for all memberOf with search request: " + searchRequest.toString());

            if (cancelFlag.isCancelled()) {
                LOGGER.warn("AdLdsNestedGroupService.getMemberOfUsingRangeRetrival():: Searching for memberOf range canceled dn:" + entryGroup.getDN() + " on " + rangeAttribute);
                break;
            } else {

                SearchResult searchResult = c.search(searchRequest);

                for (SearchResultEntry rangedEntry: searchResult.getSearchEntries()) {
                    String dn = rangedEntry.getDN();
                    // Only the entry with exactly the original DN is used. The comparison is
                    // case-sensitive.
                    if (StringUtils.isNotEmpty(dn) && dn.equals(entryGroup.getDN())) {
                        List<Attribute> attrs = rangedEntry.getAttributesWithOptions(MEMBER_OF_ATTRIBUTE, null);
                        for (Attribute attr: attrs) {
                            // Only range-tagged values are collected; a plain memberOf returned
                            // alongside them is skipped.
                            if (!attr.getName().startsWith(MEMBER_OF_ATTRIBUTE_RANGE))
                                continue;
                            String[] memberOfValues;
                            // The server marks the final range with "*" as its upper bound, which
                            // ends the loop after this attribute's values are added.
                            if (attr.getName().endsWith("*")) {
                                hasMoreRanges = false;
                            }
                            memberOfValues = rangedEntry.getAttributeValues(attr.getName());
                            if (memberOfValues != null) {
                                Collections.addAll(memberOfList, memberOfValues);
                            }
                            if (debug)
                                LOGGER.debug("AdLdsNestedGroupService: " + attr.getName() + " with size of values: "+ memberOfValues.length);
                        }
                    } else {
                        LOGGER.error("Error on AdLdsNestedGroupService.getMemberOfUsingRangeRetrival(): not valid Group DN value");
                    }
                } //for each result of current search request of the page

                //adding rangeStep for the next Search
                start = finish + 1;
                finish += rangeStep;
            }
        }

        //memberOf list to string Array
        return memberOfList.toArray(new String[memberOfList.size()]);
    }

    /**
     * Takes the step from the range attribute sent with the group entry. Example:
     * "memberOf;range=0-1499" splits on "-" to [..., "1499"], so the step is 1499 + 1 = 1500. If
     * the only range is open-ended ("0-*") or there is none, the step stays 0 and becomes 1.
     */
    private int rangeStepValue(SearchResultEntry entryGroup) {
        int rangeStep = 0;

        Iterator<Attribute> attributeIterator = entryGroup.getAttributes().iterator();
        while(attributeIterator.hasNext()){
            Attribute attribute = attributeIterator.next();
            if (attribute.getName().contains(MEMBER_OF_ATTRIBUTE_RANGE)){
                String strRange = attribute.getName().substring(attribute.getName().lastIndexOf(MEMBER_OF_ATTRIBUTE_RANGE));
                String[] ranges = strRange.split("-");
                if (ranges.length == 2 && !ranges[1].equals("*"))
                    rangeStep = Integer.parseInt(ranges[1]);
            }
        }
        // Turns the last index of the first range into a count of values per range.
        rangeStep++;
        if (debug)
            LOGGER.debug("AdLdsNestedGroupService: Range Step Size is: " + rangeStep);
        return rangeStep;
    }

    /**
     * Returns null if the flag passed in is already set. The loops inside getGroups check the
     * cancelFlag field, not this parameter.
     */
    private CachedGroupData getCacheGroups(CancelFlag cancelFlag)
    throws GroupServiceException {
        CachedGroupData cacheGroupData = null;

        Map<String, LdapGroupRef> groupsMap = null;
        if (!cancelFlag.isCancelled()) {
            long startTime = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AdLdsGroupService: before get groups : " + JvmUtil.getCurrentMemoryFootprintMessage());
            }
            groupsMap = getGroups();
            // If cancelled here, the map is still cached but holds only direct parents. Reads
            // still reach the ancestors because populateParentGroupsWithCachedGroups recurses.
            if (cancelFlag.isCancelled()) {
                LOGGER.warn("AdLdsNestedGroupService.getAvailableGroups():: canceled before fillAdLdsNestedGroups");
            } else {
                populateAdLdsNestedGroups(groupsMap);
            }
            LOGGER.debug("AdLdsGroupService: Total time to get available groups: " + (System.currentTimeMillis() - startTime));
            LOGGER.debug("AdLdsGroupService: Total available groups: " + groupsMap.size());
            cacheGroupData = new CachedGroupData(groupsMap);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AdLdsGroupService: After build cache : " + JvmUtil.getCurrentMemoryFootprintMessage());
            }

        }
        return cacheGroupData;
    }

    private void populateAdLdsNestedGroups(Map<String, LdapGroupRef> groupMap) {
        if (groupMap == null || groupMap.isEmpty()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        if (debug) {
            LOGGER.debug("AdLdsGroupService: Start to populate Nested Groups for:" + groupMap.size() + " groups");
        }
        Set<String> processedGroups = new HashSet<String>(groupMap.size());
        Collection<LdapGroupRef> groups = groupMap.values();
        for (LdapGroupRef groupRef : groups) {
            populateNestedGroupParents(groupRef, groupMap, processedGroups);

        }
        long endTime = System.currentTimeMillis();
        if (debug)
            LOGGER.debug("AdLdsGroupService: populateAdLdsNestedGroups():: time=" + (endTime - startTime) + " (ms)");
    }

    /**
     * Flattens the hierarchy in place: afterwards each group's memberOf holds its direct parents
     * plus every ancestor reachable through them.
     */
    private void populateNestedGroupParents(LdapGroupRef group, Map<String, LdapGroupRef> groupMap, Set<String> processedGroups) {
        if (processedGroups.contains(group.getNormalizedDN())) {
            //If we already populate Parent Groups just return
            return;
        }
        //If Parent group were not processed just continue
        processedGroups.add(group.getNormalizedDN());

        if (debug)
            LOGGER.debug("AdLdsGroupService: populateNestedGroupParents():: Group Dn = " +  group.getDN());
        List<LdapGroupRef> parentGroupList = group.getMemberOf();
        // getMemberOf() is a CopyOnWriteArrayList, so this loop walks a snapshot: grandparents
        // appended by addAllMemberOf below are not visited again here, and no
        // ConcurrentModificationException is thrown. Example: A memberOf B and B memberOf C gives
        // A.memberOf = [B, C] once the loop ends.
        for (LdapGroupRef parentGroup : parentGroupList) {
            populateNestedGroupParents(parentGroup, groupMap, processedGroups);
            List<LdapGroupRef> grandParentGroupList = parentGroup.getMemberOf();
            group.addAllMemberOf(grandParentGroupList);
        }
    }

    /**
     * No recursion is done here. Everything this single, possibly paged, search returns is the
     * user's result set.
     */
    private Set<String> getAdLdsNestedGroupsByUser(String userDN)
    throws LdapClientException  {
        Set<String> nestedGroupDNSet = new HashSet<String>();
        LDAPConnection c = null;
        boolean connectionIsUsable = true;
        try {

            c = connectionPool.getConnection();

            // get Nested Groups membership
            String nestedGroupFilter = String.format("(&%s(member:1.2.840.113556.1.4.1941:=%s))", GROUP_FILTER, Filter.encodeValue(userDN));
            // perform the search for Nested Groups
            SearchRequest searchNestedRequest = new SearchRequest(baseDn, SearchScope.SUB, nestedGroupFilter, "1.1");


            LOGGER.debug("getNestedGroupsTypeAdLds():: Filter to get all Nested Group memberships with filter: " + nestedGroupFilter);

            // Support paged search
            UnboundIdPagingState ps = null;
            if (pagingEnabled) {
                ps = new UnboundIdPagingState();
            }
            do {
                if (pagingEnabled) {
                    ps.page++;
                    LOGGER.debug("getNestedGroupsTypeAdLds():: Paging enabled: nested groups starting page=" + ps.page);

                    //reset current page results count
                    ps.pageResultsCount = 0;
                    // get new results control with the previous cookie
                    ps.resultsControl = new SimplePagedResultsControl(pageSize, ps.resumeCookie);
                    // set control in search
                    searchNestedRequest.setControls(ps.resultsControl);
                }
                LOGGER.debug("getNestedGroupsTypeAdLds():: Search nested Groups for user: " + userDN);
                long startTime = System.currentTimeMillis();
                SearchResult searchResult = c.search(searchNestedRequest);
                for (SearchResultEntry e : searchResult.getSearchEntries()) {
                    String groupDN = e.getDN();
                    LOGGER.debug("getNestedGroupsTypeAdLds():: Found nested group: " + groupDN);
                    nestedGroupDNSet.add(groupDN);
                    if (pagingEnabled) {
                        ps.pageResultsCount++;
                        ps.totalResultsCount++;
                    }
                } //for each result of current search request of the page
                long endTime = System.currentTimeMillis();
                // check page result control/cookie. if there is a result control:
                // we might have more pages and there is a cookie to use in the
                // next request
                if (pagingEnabled) {
                    ps.resultsControl = SimplePagedResultsControl.get(searchResult);

                    if (ps.resultsControl == null) {
                        ps.moreResults = false;
                    } else {
                        ps.moreResults = ps.resultsControl.moreResultsToReturn();
                        if (ps.moreResults) {
                            ps.resumeCookie = ps.resultsControl.getCookie();
                        }
                    }
                    LOGGER.debug("getNestedGroupsTypeAdLds():: Paging enabled: nested group completed page=" + ps.page + ", pageResultsCount=" + ps.pageResultsCount + ", totalCount=" + ps.totalResultsCount + ", moreResults=" + ps.moreResults);
                }
                LOGGER.debug("getNestedGroupsTypeAdLds():: time=" + (endTime - startTime) + " (ms)");
            //loop at least once, and again while paging is enabled and there are more pages
            } while (pagingEnabled && ps.moreResults);

            return nestedGroupDNSet;
        } catch (LifecycleException e) {
            LOGGER.error("Error on searchGroupMemberships()", e);
            throw new LdapClientException("Error on searchGroupMemberships()", e);
        } catch (LDAPException e) {
            if (pagingEnabled && e.getResultCode() == ResultCode.UNAVAILABLE_CRITICAL_EXTENSION) {
                LOGGER.error("Pagination might be disabled by the server, will try without paging.");
            }
            if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
                LOGGER.error("LDAP search exceeded the size limit. Consider enabling pagination using the following properties:" +
                    "ldc.ldap.search.paging.enabled=true" +
                    "ldc.ldap.search.paging.size=<page_size(Ex.:1000)>");
            }
            connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
            LOGGER.error("Error on searchGroupMemberships()", e);
            throw new LdapClientException("Error on searchGroupMemberships()", e);
        } finally {
            if (c != null) {
                // A usable connection goes back to the pool; a broken one is handed over to be replaced.
                if (connectionIsUsable) {
                    releaseConnection(c);
                } else {
                    LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
                    releaseUnusableConnection(c);
                }
                c = null;
            }
        } // end try/catch/finally
    }

    /**
     * Releases an LDAP connection to the pool, handling exceptions.
     * NOTE: this method logs the exception rather than rethrowing it.
     * This is to prevent this method from hiding an exception or
     * shadowing a real issue due to exceptions thrown from finally
     * blocks.
     *
     * @param c the LDAP connection to be released back to the pool
     */
    private void releaseConnection(LDAPConnection c) {

        // Logs instead of throwing, so a call from a finally block cannot hide the original
        // exception.
        if (c == null) {
            final NullPointerException e =
            new NullPointerException("null LDAPConnection");
            LOGGER.warn("Cannot release null LDAPConnection to pool", e);
            return;
        }

        try {
            connectionPool.releaseConnection(c);
        } catch (LDAPException e) {
            LOGGER.warn("LDAPException received on releaseConnection", e);
        } catch (LifecycleException e) {
            LOGGER.warn("LifecycleException received on releaseConnection", e);
        } finally {
            // null out retained arguments for gc.
            c = null;
        }
    }

    /**
     * Issues a notification to the pool for the disposal of a bad connection,
     * handling exceptions.  NOTE: this method logs the exception rather than
     * rethrowing it.  This is to prevent this method from hiding an exception
     * or shadowing a real issue due to exceptions thrown from finally blocks.
     *
     * @param c the bad LDAP connection to be disposed and replaced by the pool
     */
    private void releaseUnusableConnection(LDAPConnection c) {

        // Same as releaseConnection: logs and returns instead of throwing.
        if (c == null) {
            final NullPointerException e =
            new NullPointerException("null LDAPConnection");
            LOGGER.warn("Cannot release unusable null LDAPConnection", e);
            return;
        }

        try {
            connectionPool.releaseUnusableConnection(c);
        } catch (LDAPException e) {
            LOGGER.warn("LDAPException received on releaseUnusableConnection",
            e);
        } catch (LifecycleException e) {
            LOGGER.warn("LifecycleException received on releaseUnusableConnection",
            e);
        } finally {
            // null out retained arguments for gc.
            c = null;
        }
    }

    /**
     * Class that stores a snapshot of the in-memory group cache.
     */
    class CachedGroupData {
        /**
          * Holds available groups keyed by lower case DN (synchronized)
          **/
        private final ConcurrentMap<String, LdapGroupRef> availableGroups;

        public CachedGroupData(final Map<String, LdapGroupRef> ldapGroups) {
            // Sized to the map with a 0.9 load factor and a concurrency level of 1. The cache is
            // written once here and only read afterwards.
            availableGroups = new ConcurrentHashMap<String, LdapGroupRef>(ldapGroups.size(), 0.9f, 1);
            availableGroups.putAll(ldapGroups);
        }

        LdapGroupRef getLdapGroup(String dn) {
            // Keys were lower-cased in getGroups, so the lookup must lower-case too; it does not
            // trim.
            return availableGroups.get(dn.toLowerCase());
        }
    }
    class LdapGroupRef {
        private final String dn;
        private final String normalizedDN;
        private final List<LdapGroupRef> memberOf;

        public LdapGroupRef(String dn) throws IllegalArgumentException {
            // A null DN is rejected, so dn and normalizedDN are never null.
            if (dn == null) {
                throw new IllegalArgumentException("illegal null LdapGroup DN");
            }

            this.dn = dn;
            // Trimmed, lower-cased and interned, so equal DNs that differ in case or outer spaces
            // give the same normalized value.
            normalizedDN = dn.trim().toLowerCase().intern();
            memberOf = new CopyOnWriteArrayList<LdapGroupRef>();
        }

        public String getDN() {
            return dn;
        }

        public String getNormalizedDN() {
            return normalizedDN;
        }

        public List<LdapGroupRef> getMemberOf() {
            return memberOf;
        }

        /**
         * Adds the given LdapGroup to the set of belonging groups.
         *
         * @param memberOfRef the group membership
         */
        public void addMemberOf(LdapGroupRef memberOfRef) {
            // contains is a linear scan using equals, so each add costs time in proportion to the
            // current list size.
            if (!memberOf.contains(memberOfRef)) {
                memberOf.add(memberOfRef);
            }
        }

        /**
         * Adds the given LdapGroups to the set of belonging groups.
         *
         * @param memberOfRefList the group memberships
         */
        public void addAllMemberOf(List<LdapGroupRef> memberOfRefList) {
            for (LdapGroupRef memberOfRef : memberOfRefList) {
                addMemberOf(memberOfRef);
            }
        }

        /**
         * Equals implementation for this instance.  Two LdapGroup instances will
         * be considered equal if their normalized DNs and hashcodes are equal.
         *
         * @param o the other object for equality testing
         *
         * @return {@code true} if the two objects are equal, otherwise
         * {@code false}
         */
        @Override
        public boolean equals(final Object o)
        {
            if (o == null) {
                return false;
            }

            if (o == this) {
                return true;
            }

            if (! (o instanceof LdapGroupRef)) {
                return false;
            }

            LdapGroupRef other = (LdapGroupRef) o;
            if (!normalizedDN.equals(other.getDN().trim().toLowerCase()))
                return false;

            if (!normalizedDN.equals(other.getDN().trim().toLowerCase()))
                return false;

            return hashCode() == other.hashCode();
        }

        /**
         * Hashcode implementation for this instance.
         *
         * @return the hashcode for this instance, which in this case is a
         * combination of the hashcodes of all attributes of this object.
         */
        @Override
        public int hashCode()
        {
            // all of the below objects already enforce no-null contract.
            int h = 17;
            h = 31 * h + dn.hashCode();
            h = 31 * h + memberOf.hashCode();
            return h;
        }

    }

}
