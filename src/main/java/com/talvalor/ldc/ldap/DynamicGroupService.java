package com.talvalor.ldc.ldap;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.StringUtils;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LDAP groupService implementation that manages each user's memberships in dynamic LDAP groups.
 */
public class DynamicGroupService implements GroupService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicGroupService.class);

	public static final String GROUP_SEARCH_CLASSES_DEFAULT = "groupOfURLs";

	private final CancelFlag cancelFlag;

	private final Boolean debug;

	private final Boolean cacheEnabled;

	private final Boolean cacheReloadSync;

	private final UnboundIdLdapConnectionPool connectionPool;

	// Fields to handle using the LDAP Search Simple Paged Results Control, if requested by config
	private final boolean pagingEnabled;

	private final int pageSize;

	// The base DN to search for groups
	private final String baseDn;

	// The LDAP API group classes used to find the groups
	private final String[] objectClasses;

	// The LDAP API group types used to find the groups
	private final List<LdapGroupType> groupTypes;

	private final List<GroupService> additionalGroupServices;

	/**
	 * Guards the swap of cachedGroup and lastTimeCacheLoaded.
	 */
	ReentrantLock lockGroupService;

	/**
	 * This stays null until the first reload, and becomes null again after a reload cancelled
	 * before it starts.
	 */
	private CachedGroupData cachedGroup;

	/**
	 * Starts at 0, so the first reload always passes the timestamp check.
	 */
	private long lastTimeCacheLoaded;

	private volatile Boolean forceCacheReload;

	/**
	 * Relevant config settings to create new object:
	 *
	 * 
	 * @param baseDn
	 *            the group search base DN
	 * @param connectionPool
	 *            the LDAP connection pool handler to use with the SDK implementation
	 * @param pagingEnabled
	 *            if 'true' search using the 'simple paged results' control, page by page
	 * @param pageSize
	 *            the page size, used for requests using the 'simple paged results' control (RFC 2696)
	 * @param cancelFlag
	 *            the flag checked to stop running searches
	 * @param debug
	 *            if 'true' log additional debug messages
	 * @param objectClasses
	 *            comma separated group LDAP object classes (default: groupOfURLs)
	 */
	public  DynamicGroupService(final String baseDn, final UnboundIdLdapConnectionPool connectionPool, final boolean pagingEnabled, final int pageSize,
							final CancelFlag cancelFlag, final Boolean debug, String objectClasses,final Boolean cacheEnabled
			, final Boolean cacheReloadSync,ArrayList<String>additionalGroupServices,final Properties config,final Properties configMap)
			throws GroupServiceException, ConfigurationException{

		this.connectionPool = connectionPool;
		this.pagingEnabled = pagingEnabled;
		this.pageSize = pageSize;

		// Optional parameters
		this.baseDn = baseDn;

		this.cancelFlag = cancelFlag;
		this.debug = debug;

		this.cacheEnabled = cacheEnabled;
		this.cacheReloadSync = cacheReloadSync;
		this.forceCacheReload = false;
		lockGroupService = new ReentrantLock();
		lastTimeCacheLoaded = 0L;

		if (StringUtils.isEmpty(objectClasses)) {
			objectClasses = GROUP_SEARCH_CLASSES_DEFAULT;
		}

		// Each comma-separated class is trimmed, resolved case-insensitively, and replaced by its
		// canonical spelling. Example: " groupofurls , GROUPOFURLS" gives two entries, both
		// groupOfURLs. Duplicates are kept.
		this.objectClasses = objectClasses.split(",");
		this.groupTypes = new ArrayList<LdapGroupType>();
		for(int i = 0; i < this.objectClasses.length; i++) {
			this.objectClasses[i] = this.objectClasses[i].trim();
			LdapGroupType groupType = LdapGroupType.getByObjectClass(this.objectClasses[i]);
			// An unknown class fails construction instead of being skipped.
			if (groupType == null) {
				throw new GroupServiceException("Unknown group object class: '" + this.objectClasses[i] + "': supported object classes="
						+ GROUP_SEARCH_CLASSES_DEFAULT);
			}
			this.groupTypes.add(groupType);

			this.objectClasses[i] = groupType.getObjectClass();
		}


		this.additionalGroupServices = new ArrayList<GroupService>();

		// Each additional search type is built with the same base DN, pool, paging settings and
		// cancel flag. Any factory failure aborts construction with a ConfigurationException.
		for(int i = 0; i < additionalGroupServices.size(); i++) {

			String additionalSearchType= additionalGroupServices.get(i);
			GroupServiceFactory groupServiceFactory  = new StdGroupServiceFactory(configMap, additionalSearchType,Boolean.TRUE);
			try {
				this.additionalGroupServices.add(groupServiceFactory.create(config, baseDn, connectionPool,pagingEnabled, pageSize, cancelFlag, configMap));
			} catch (GroupServiceFactoryException e) {
				LOGGER.error("Error on create groupService", e);
				throw new ConfigurationException("Error on create groupService", e);
			}
		}
	}

	/**
	 * With the cache on, the result reflects the last reload only. With it off, every call does a
	 * live search. Groups from additional services are always merged in. directGroupDNList is used
	 * only by those services.
	 */
	@Override
	public Set<String> getGroupMemberships(String userDn,Set<String> directGroupDNList ) throws GroupServiceException {

		Set<String> userGroups = new HashSet<String>();

		if(this.debug) LOGGER.debug("DynamicGroupService getGroupMemberships :: cacheEnabled = " + this.cacheEnabled);
		if(cacheEnabled) {
			CachedGroupData localCachedGroupData = null;
			// The lock is held only to read the reference. The lookup then runs on that snapshot
			// outside the lock. This works because a reload swaps in a whole new CachedGroupData
			// instead of changing the old one.
			this.lockGroupService.lock();
			try {
				localCachedGroupData = this.cachedGroup;
			} finally {
				this.lockGroupService.unlock();
			}
			if(localCachedGroupData != null) {
				Set<String> memberOf = localCachedGroupData.getMemberOfLdapGroup(userDn);
				userGroups.addAll(memberOf);
				if (this.debug) LOGGER.debug("DynamicGroupService getGroupMemberships :: number of groups = " +  userGroups.size() );

			}else {
				// An unloaded cache yields no dynamic groups and no exception. Additional services
				// are still queried.
				LOGGER.debug("The Dynamic groups cache has not been loaded: cannot return group memberships for user DN: " + userDn);
			}
		} else {
			userGroups.addAll(searchGroupMemberships(this.baseDn, userDn));
		}

		// The Set merges duplicate group DNs returned by more than one service.
		for (GroupService additionalService : additionalGroupServices) {
			userGroups.addAll(additionalService.getGroupMemberships(userDn, directGroupDNList));
		}

		return userGroups;
	}
	/**
	 * A load happens only when nothing is cached yet, sync reload is configured, or a reload was
	 * forced; otherwise the existing cache is kept. Additional services are reloaded in every
	 * case, even with the cache disabled.
	 */
	@Override
	public void reloadGroupCache(CancelFlag cancelFlag) throws GroupServiceException {

		if (cacheEnabled)  {
			if ( cachedGroup == null || cacheReloadSync == true || forceCacheReload == true) {
				// A null cancel flag is rejected only when a load is about to run.
				if (cancelFlag == null) {
					LOGGER.error("Error on DynamicGroupService.reloadGroupCache: CancelFlag is null");
					throw new GroupServiceException("Error on DynamicGroupService.reloadGroupCache: CancelFlag is null");
				}
				// The timestamp is taken before waiting for the lock. If another thread finishes a
				// load while this one waits, this one skips its own load. Example: A stamps 1000
				// and B stamps 1005; A loads and sets lastTimeCacheLoaded to 1500; B then gets the
				// lock, sees 1005 < 1500 and keeps A's result.
				long localReloadCacheTime = System.currentTimeMillis();
				// The forced request is cleared before the load, so a request made while it runs
				// stays pending. A load that throws puts a forced request back for the next call.
				Boolean forcedReload = forceCacheReload;
				forceCacheReload = false;
				boolean reloadCompleted = false;
				this.lockGroupService.lock();
				try {
					if(localReloadCacheTime >= lastTimeCacheLoaded) {
						// A flag already cancelled makes the load return null, which clears the
						// cache until the next reload. A cancel during paging stores the groups
						// collected so far. If the load throws, the old cache and timestamp stay
						// as they were.
						CachedGroupData cacheGroupData = loadCachedGroupData(cancelFlag,true);
						this.cachedGroup = cacheGroupData;
						this.lastTimeCacheLoaded = System.currentTimeMillis();
					}
					reloadCompleted = true;
				} finally {
					if (!reloadCompleted && forcedReload) {
						forceCacheReload = true;
					}
					this.lockGroupService.unlock();
				}
			}
			LOGGER.info("After load group cache : " + JvmUtil.getCurrentMemoryFootprintMessage());
		}
		for (GroupService additionalService: additionalGroupServices) {
			additionalService.reloadGroupCache(cancelFlag);
		}
	}
	/**
	 * This service never supports provisioning itself. The result is true as soon as any
	 * additional service does.
	 */
	@Override
	public boolean isProvisioningSupported() {
		LOGGER.debug("Provisioning to groups is not supported for Dynamic groups");
		for (GroupService additionalService: additionalGroupServices) {
			if(additionalService.isProvisioningSupported()){
				return true;
			}
		}
		return false;
	}
	@Override
	public void setForceCacheReload()
	{
		this.forceCacheReload = true;
		for (GroupService additionalService: additionalGroupServices) {
			additionalService.setForceCacheReload();
		}
	}
	/**
	 * Every additional service is called even after one fails. The result is true only if all
	 * succeed, and also true when there are none.
	 */
	@Override
	public boolean modifyUserGroupMemberships(User ldapUser, User userModified) throws GroupServiceException {
		Boolean isModifiedSuccessfully=true;
		for (GroupService additionalService: additionalGroupServices) {
			if(additionalService.modifyUserGroupMemberships(ldapUser,userModified) == false){
				isModifiedSuccessfully = false;
			}
		}
		return isModifiedSuccessfully;
	}

	/**
	 * Only additional services are changed; membership in a dynamic group follows from the user
	 * entry's attributes.
	 */
	@Override
	public void addUserToGroups(User user) throws GroupServiceException {
		for (GroupService additionalService: additionalGroupServices) {
			additionalService.addUserToGroups(user);
		}
	}

	@Override
	public void deleteUserFromGroups(User user) throws GroupServiceException {
		for (GroupService additionalService: additionalGroupServices) {
			additionalService.deleteUserFromGroups(user);
		}
	}

	/*
	 * Load the cached identification data for all current available LDAP groups
	 */
	private CachedGroupData loadCachedGroupData(CancelFlag cancelFlag, boolean loadMembers) throws GroupServiceException {

		// Returns null only when the flag is cancelled before any search starts.
		CachedGroupData cacheGroupData = null;

		if (!(cancelFlag.isCancelled())) {

			// Keys are lower-cased DNs, so entries whose DNs differ only in case overwrite one
			// another. The LdapGroupRef keeps the DN as returned.
			Map<String, LdapGroupRef> groupsMap = new HashMap<String, LdapGroupRef>();
			LDAPConnection c = null;
			// Cleared only when an LDAPException's result code marks the connection unusable. That
			// decides below whether c goes back to the pool or is discarded.
			boolean connectionIsUsable = true;
			try {
				c = connectionPool.getConnection();
				// Search for the LDAP groups from the configured LDAP group search base, for the configured group object classes
				Filter filter = createGroupsFilter();
				SearchRequest searchRequest = new SearchRequest(this.baseDn, SearchScope.SUB, filter);
				LOGGER.debug("DynamicGroupService.loadCachedGroupData(): Searching for LDAP Groups with filter: " + filter.toNormalizedString());
				LOGGER.debug("DynamicGroupService.loadCachedGroupData(): Paging enabled: " + this.pagingEnabled);
				SearchResult searchResult;
				UnboundIdPagingState ps = null;
				if(this.pagingEnabled) {
					ps = new UnboundIdPagingState();
				}

				// Without paging this body runs once. With paging it repeats while the server
				// reports more results.
				do {
					if (cancelFlag.isCancelled()) {
						LOGGER.debug("DynamicGroupService.loadCachedGroupData():: Searching for LDAP Groups canceled on page " + (ps != null ? ps.page : "-"));
						break;
					}else{
						if(pagingEnabled) {
							ps.page++;
							LOGGER.debug("DynamicGroupService.loadCachedGroupData(): Paging enabled: starting page=" + ps.page);
							// Reset counter for this page: <> counter across all pages!
							ps.pageResultsCount = 0;
							// The same request is reused for every page. setControls replaces the
							// previous page's control with one carrying the latest cookie.
							ps.resultsControl = new SimplePagedResultsControl(pageSize, ps.resumeCookie);
							searchRequest.setControls(ps.resultsControl);
						}
						searchResult = c.search(searchRequest);

						for (SearchResultEntry entry: searchResult.getSearchEntries()) {

							String dn = entry.getDN();
							// Detect the objectClass(es) that applies for this entry, in order to know the group type
							LdapGroupType groupType = null;
							if (debug) LOGGER.debug("Found an LDAP Group with DN: " + dn);
							String[] values = entry.getAttributeValues("objectClass");
							if (values != null) {
								for (String value : values) {
									if (debug) LOGGER.debug("Checking LDAP Group Entry objectClass: " + value);
									// The first recognized objectClass value decides the group
									// type.
									groupType = LdapGroupType.getByObjectClass(value);
									if (groupType != null) {
										if (debug) LOGGER.debug("LDAP Group Type=" + groupType.getObjectClass());
										// At most one objectClass is expected for a group, taking the first
										break;
									}else{
										LOGGER.debug("Ignoring LDAP Group Entry objectClass: " + value);
									}
								}
								// found at least a group objectClass
								if (groupType != null) {

									// Found a group type managed by this implementation
									if (StringUtils.isNotEmpty(dn)) {

										LdapGroupRef ldapGroupRef = new LdapGroupRef(groupType, dn);
										groupsMap.put( dn.toLowerCase(), ldapGroupRef);
										LOGGER.debug("Added LDAP Group for Type="+ groupType.getObjectClass() + ", DN=" + dn);
										if(loadMembers) {
											// Member lookup takes a second pooled connection while
											// c is still checked out, so a cache load needs two
											// connections from the pool at once. It also runs one
											// extra search per group found.
											List<String> memberDNs = searchDynamicGroupMembers(dn);
											if(memberDNs != null) {
												for (String member : memberDNs) {
													ldapGroupRef.addMember(member);
												}
											}

										}
									} else {
										LOGGER.error("Error on DynamicGroupService.loadCachedGroupData(): no Group DN value");
									}
								}// end of check for LDAP Group

								if(this.pagingEnabled) {
									// Every entry that has objectClass values is counted, whether
									// or not it was recognized as a group.
									ps.pageResultsCount++;
									ps.totalResultsCount++;
								}
							}

						}// next ldap entry
						if(this.pagingEnabled) {
							// Done with this page.
							// However the server may have more pages: if found more results to return, re-send it using the cookie
							ps.resultsControl = SimplePagedResultsControl.get(searchResult);
							if(ps.resultsControl!=null) {
								ps.moreResults = ps.resultsControl.moreResultsToReturn();
								if(ps.moreResults) {
									ps.resumeCookie = ps.resultsControl.getCookie();
								}
							}else{
								ps.moreResults = false;
							}
							LOGGER.debug("loadCachedGroupData(): Paging enabled: completed page=" + ps.page + ", pageResultsCount=" + ps.pageResultsCount + ", totalCount=" + ps.totalResultsCount + ", moreResults=" + ps.moreResults);
						}
					} // more results and iterate to the next search request to get more results
				} while ((pagingEnabled) && (ps.moreResults));
			} catch (LifecycleException e) {
				LOGGER.error("Error on getGroups()", e);
				throw new GroupServiceException("Error on loadCachedGroupData()", e);
			} catch (LDAPException e) {
				// A connection the result code marks unusable is not returned to the pool for
				// reuse.
				connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
				LOGGER.error("Error on loadCachedGroupData()", e);
				throw new GroupServiceException("Error on loadCachedGroupData()", e);
			} finally {
				// Last task in finally clause: release LDAP connection
				if (c != null) {
					if (connectionIsUsable) {
						releaseConnection(c);
					} else {
						LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
						releaseUnusableConnection(c);
					}
					c = null;
				}
			}// end of try/catch/finally block
			// Reached after a full search or a cancel. The map is copied into the new cache
			// object.
			cacheGroupData = new CachedGroupData(groupsMap);
		} // end of test: cancelFlag is not cancelled

		return cacheGroupData;

	}
	/**
	 * Method to actually search the current LDAP Groups for members
	 * 
	 * @throws GroupServiceException
	 * @return member DNs found
	 */
	private List<String> searchDynamicGroupMembers(String groupDn)
			throws GroupServiceException {

		LDAPConnection c = null;
		boolean connectionIsUsable = true;

		// Returns an empty list when the group entry is gone, has no objectClass values, or has no
		// memberURL.
		List<String> memberDNs = new ArrayList<String>();

		LdapGroupType groupType = null;
		try {
			// Search for the LDAP group again at its group DN and for its dynamic group type, to
			// obtain its membership search URL
			c = connectionPool.getConnection();

			// getEntry returns null when no entry exists at groupDn.
			SearchResultEntry groupEntry = c.getEntry(groupDn);

			if (groupEntry != null) {

				// Detect the objectClass(es) that applies for this entry, in order to know the group type
				String[] values = groupEntry.getAttributeValues("objectClass");
				if (values != null) {
					for (String value : values) {
						if (debug) LOGGER.debug("Checking LDAP Group Entry objectClass: " + value);
						groupType = LdapGroupType.getByObjectClass(value);
						if (groupType != null) {
							// found a "good" group
							if (debug) LOGGER.debug("LDAP Group Type=" + groupType.getObjectClass());
							switch(groupType) {
								case GROUP_OF_URLS:
									/* 
									 * dc=example,dc=com??sub?(ou=sales) 
									 * base dn =  dc=example,dc=com
									 * scope = sub (that is, a subtree search starting at the base DN)
									 * filter =  (ou=sales)
									 */
									/*	
									 * Get memberURL-attribute value and search the entries matching it
									 */
									String memberUrl = groupEntry.getAttributeValue(groupType.getMembershipAttrName());
									// getAttributeValue returns only the first memberURL value, so
									// any further URLs on the group are not searched.
									if (memberUrl != null) {

										// A malformed memberURL makes LDAPURL throw LDAPException.
										// That failure propagates and aborts the whole cache load,
										// not just this group.
										LDAPURL url = new LDAPURL(memberUrl);
										Filter searchFilter = url.getFilter();
										String searchBase = url.getBaseDN().toString();
										SearchScope searchScope = url.getScope();

										// The member search uses the URL's own base and scope, not
										// the configured group base DN.
										SearchRequest searchRequest = new SearchRequest(searchBase, searchScope, searchFilter);
										LOGGER.debug("Searching for Dynamic Group members with filter: " + searchFilter.toNormalizedString());
										LOGGER.debug("searchDynamicGroupMembers(): Paging enabled: " + this.pagingEnabled);
										SearchResult searchResult;
										UnboundIdPagingState ps = null;
										if(this.pagingEnabled) {
											ps = new UnboundIdPagingState();
										}

										do {
											if (cancelFlag.isCancelled()) {
												LOGGER.warn("searchDynamicGroupMemberships(): :: Searching for LDAP Groups canceled on page " + (ps != null ? ps.page : "-"));
												break;
											}
											if(pagingEnabled) {
												ps.page++;
												LOGGER.debug("searchDynamicGroupMemberships(): Paging enabled: starting page=" + ps.page);
												// Reset counter for this page: <> counter across all pages!
												ps.pageResultsCount = 0;
												ps.resultsControl = new SimplePagedResultsControl(pageSize, ps.resumeCookie);
												searchRequest.setControls(ps.resultsControl);
											}
											searchResult = c.search(searchRequest);

											for (SearchResultEntry entry : searchResult.getSearchEntries()) {
												String userDN = entry.getDN();

												LOGGER.debug("Found User membership in Dynamic Group DN: " + groupDn);
												// Member DNs are stored exactly as the server
												// returns them. The cache lookup depends on that
												// spelling.
												memberDNs.add(userDN);
												if(this.pagingEnabled) {
													ps.pageResultsCount++;
													ps.totalResultsCount++;
												}
											}// next LDAP entry
											if(this.pagingEnabled) {
												// Done with this page.
												// However the server may have more pages: if found more results to return, re-send it using the cookie
												ps.resultsControl = SimplePagedResultsControl.get(searchResult);
												if(ps.resultsControl!=null) {
													ps.moreResults = ps.resultsControl.moreResultsToReturn();
													if(ps.moreResults) {
														ps.resumeCookie = ps.resultsControl.getCookie();
													}
												}else{
													ps.moreResults = false;
												}
												LOGGER.debug("searchDynamicGroupMemberships(): Paging enabled: completed page=" + ps.page + ", pageResultsCount=" + ps.pageResultsCount + ", totalCount=" + ps.totalResultsCount + ", moreResults=" + ps.moreResults);
											}
										} while ((this.pagingEnabled) && (ps.moreResults)); // more results and iterate to the next search request to get more results
									}
									break;
								default:
									LOGGER.error("Error on searchDynamicGroupMembers(): Unknown group type: " + value);
									// Reached only if a type is added to LdapGroupType without a
									// matching case here.
									throw new GroupServiceException("Error on searchDynamicGroupMembers(): Unknown group type: " + value);
							}
						}// end of check for LDAP Group
					}// END LOOP THROUGH OBJECT CLASSES
				}// END check objectClass values was found
			}
		} catch (LDAPException e) {
			connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
			LOGGER.error("Error on searchDynamicGroupMembers()", e);
			throw new GroupServiceException("Error on searchDynamicGroupMembers()", e);
		} catch (LifecycleException e) {
			LOGGER.error("Error on searchDynamicGroupMembers()", e);
			throw new GroupServiceException("Error on searchDynamicGroupMembers()", e);
		} finally {
			// Last task in finally clause: release LDAP connection
			if (c != null) {
				if (connectionIsUsable) {
					releaseConnection(c);
				} else {
					releaseUnusableConnection(c);
				}
				c = null;
			}
		}// end of try/catch/finally block
		return memberDNs;
	}

	/**
	 * This is a helper method that only logs a connection warning instead of throwing an exception.
	 * 
	 * <p>The callers are in finally clauses.</p>
	 * 
	 * @param c the connection to release to the pool
	 */
	private void releaseConnection(LDAPConnection c) {

		if (c == null) {

			NullPointerException e = new NullPointerException("null LDAPConnection");
			LOGGER.warn("Cannot release null LDAPConnection to pool", e);
			return;
		}

		// Failures are only logged, so a release inside a finally block never hides the exception
		// that is already propagating. Nulling c affects only this local parameter.
		try {
			try {
				connectionPool.releaseConnection(c);
				c = null;
			} catch (LDAPException e) {
				LOGGER.warn("LDAPException received on releaseConnection", e);
				c = null;
			} catch (LifecycleException e) {
				LOGGER.warn("LifecycleException received on releaseConnection", e);
				c = null;
			}
		} finally {
			c = null;
		}
	}

	/**
	 * This is a helper method that only logs a connection warning instead of throwing an exception.
	 * 
	 * <p>The callers are in finally clauses.</p>
	 * 
	 * @param c the unusable connection to release from the pool
	 */
	private void releaseUnusableConnection(LDAPConnection c) {

		if (c == null) {

			NullPointerException e = new NullPointerException("null LDAPConnection");
			LOGGER.warn("Cannot release unusable null LDAPConnection", e);
			return;
		}

		// Same rule as releaseConnection: log and return, never throw.
		try {
			try {
				connectionPool.releaseUnusableConnection(c);
				c = null;
			} catch (LDAPException e) {
				// Only log the failure, do not throw any exception
				LOGGER.warn("LDAPException received on releaseUnusableConnection", e);
				c = null;
			} catch (LifecycleException e) {
				LOGGER.warn("LifecycleException received on releaseUnusableConnection", e);
				c = null;
			}
		} finally {
			c = null;
		}
	}

	/**
	 * This method uses the configured LDAP group classes to create a filter matching the entries of any of these classes.
	 * This method does NOT take into account the group search base location: the caller is responsible
	 * for adding this.baseDn to the search LDAP request.
	 * 
	 * @return a non-null groups filter
	 */
	private Filter createGroupsFilter() {

		// Example: with only groupOfURLs configured the result is (|(objectclass=groupOfURLs)).
		List<Filter> groupsClassFilter = new ArrayList<Filter>();

		for (LdapGroupType groupType : this.groupTypes) {
			Filter objectClassFilter = Filter.createEqualityFilter("objectclass", groupType.getObjectClass());
			groupsClassFilter.add(objectClassFilter);
		}// end of group of class search filter

		return Filter.createORFilter(groupsClassFilter);
	}

	/*
	 * Method to actually search for currently dynamic user group memberships
	 * 
	 * @param baseDN
	 *            the group search base DN
	 * @param userDn
	 *            the user's DN
	 * @return Dynamic membership LDAP Group DNs
	 * @throws GroupServiceException
	 */
	private List<String> searchGroupMemberships(String baseDN, String userDn)
			throws GroupServiceException {

		// Fetches the user entry once and lists every group under baseDN that has a memberURL.
		// Each URL is then tested against the user entry in memory.
		List<String> groupDNList = new ArrayList<String>();

		LdapGroupType groupType = null;
		LOGGER.debug("Searching for Dynamic Group memberships for User DN=" + userDn);

		LDAPConnection c = null;
		boolean connectionIsUsable = true;

		try {

			// Retrieve the current user's LDAP entry, to match it against the groups' member URLs
			c = connectionPool.getConnection();
			SearchResultEntry userEntry = c.getEntry(userDn);

			if (userEntry != null) {
				Filter filter = createUserGroupsFilter();
				SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, filter);

				LOGGER.debug("Searching for Group memberships with filter: " + filter.toNormalizedString());
				LOGGER.debug("searchGroupMemberships(): Paging enabled: " + this.pagingEnabled);
				SearchResult searchResult;
				UnboundIdPagingState ps = null;
				if(this.pagingEnabled) {
					ps = new UnboundIdPagingState();
				}

				do {
					// Cancelling returns the groups matched so far, not an error.
					if (cancelFlag.isCancelled()) {
						LOGGER.warn("searchGroupMemberships(): :: Searching for LDAP Dynamic Groups canceled on page " + (ps != null ? ps.page : "-"));
						// Return incomplete results
						return groupDNList;
					}
					if(pagingEnabled) {
						ps.page++;
						LOGGER.debug("searchGroupMemberships(): Paging enabled: starting page=" + ps.page);
						// Reset counter for this page: <> counter across all pages!
						ps.pageResultsCount = 0;
						ps.resultsControl = new SimplePagedResultsControl(pageSize, ps.resumeCookie);
						searchRequest.setControls(ps.resultsControl);
					}
					searchResult = c.search(searchRequest);

					for (SearchResultEntry entry : searchResult.getSearchEntries()) {
						String groupDN = entry.getDN();

						// Detect the objectClass(es) that applies for this entry, in order to know the group type
						String[] values = entry.getAttributeValues("objectClass");
						if (values != null) {
							for (String value : values) {
								// There is no break here, so every recognized objectClass value of
								// the entry is processed.
								groupType = LdapGroupType.getByObjectClass(value);
								if (groupType != null) {
									if (debug) LOGGER.debug("LDAP Group Type=" + groupType.getObjectClass());
									switch(groupType) {
										case GROUP_OF_URLS:
											/* 
											 * dc=example,dc=com??sub?(ou=sales) 
											 * base dn =  dc=example,dc=com
											 * scope = sub (that is, a subtree search starting at the base DN)
											 * filter =  (ou=sales)
											 */
											/*	
											 * Get memberURL-attribute value and check if the user matches it
											 */
											String memberUrl = entry.getAttributeValue(groupType.getMembershipAttrName());
											if (memberUrl != null) {

												LDAPURL url = new LDAPURL(memberUrl);
												// Membership is decided locally against the user
												// entry, with no per-group server search. Both
												// checks must pass. Example: for the URL
												// dc=example,dc=com??sub?(ou=sales), the user must
												// sit under dc=example,dc=com and the fetched entry
												// must carry ou=sales. Only the attributes getEntry
												// returned are seen by the filter.
												if(userEntry.matchesBaseAndScope(url.getBaseDN(), url.getScope())
													&& url.getFilter().matchesEntry(userEntry))
												{

													LOGGER.debug("Found User membership in Dynamic Group DN: " + groupDN);
													groupDNList.add(groupDN);
													// Here the page counters count matching groups only,
													// not every entry the server returned on the page.
													if(this.pagingEnabled) {
														ps.pageResultsCount++;
														ps.totalResultsCount++;
													}
												}
											}
											break;
										default:
											LOGGER.error("Error on searchGroupMemberships(): Unknown group type: " + value);
											throw new GroupServiceException("Error on searchGroupMemberships(): Unknown group type: " + value);
									}
								}// end of check for LDAP Group
							}
						}
					}// next LDAP entry
					if(this.pagingEnabled) {
						// Done with this page.
						// However the server may have more pages: if found more results to return, re-send it using the cookie
						ps.resultsControl = SimplePagedResultsControl.get(searchResult);
						if(ps.resultsControl!=null) {
							ps.moreResults = ps.resultsControl.moreResultsToReturn();
							if(ps.moreResults) {
								ps.resumeCookie = ps.resultsControl.getCookie();
							}
						}else{
							ps.moreResults = false;
						}
						LOGGER.debug("searchGroupMemberships(): Paging enabled: completed page=" + ps.page + ", pageResultsCount=" + ps.pageResultsCount + ", totalCount=" + ps.totalResultsCount + ", moreResults=" + ps.moreResults);
					}
				} while ((this.pagingEnabled) && (ps.moreResults)); // more results and iterate to the next search request to get more results
				// At this point, found all dynamic groups the user belongs to
				return groupDNList;
		} else {
				// Normal result when a user has just been deleted: just ignore: there is no user group membership to search
				LOGGER.debug("searchGroupMemberships(): The user was deleted in LDAP, group membership can't be obtained for userDn: " + userDn);
		}
		} catch (LifecycleException e) {
			LOGGER.error("Error on searchGroupMemberships()", e);
			throw new GroupServiceException("Error on searchGroupMemberships()", e);
		} catch (LDAPException e) {
			connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
			LOGGER.error("Error on searchGroupMemberships()", e);
			throw new GroupServiceException("Error on searchGroupMemberships()", e);
		} finally {
			// Last task in finally clause: release LDAP connection
			if (c != null) {
				if (connectionIsUsable) {
					releaseConnection(c);
				} else {
					releaseUnusableConnection(c);
				}
				c = null;
			}
		}// end of try/catch/finally block
		return groupDNList;
	}

	/**
	 * This method uses the configured group classes and membership attribute names to create a filter for groups of these classes
	 * that have the membership attribute. This method does NOT take into account the group search base location: the caller is
	 * responsible for adding this.baseDn to the user's group-membership search LDAP request.
	 * Filters for all configured group classes are put into a single OR sub filter
	 * 
	 * @return the groups filter, or null if no group classes are configured
	 */
	private Filter createUserGroupsFilter() {
		// Example with one type: (&(objectclass=groupOfURLs)(memberURL=*)), used directly with no
		// surrounding OR.
		Filter filter = null;

		List<Filter> subFilterList = new ArrayList<Filter>();
		// For each group object class to manage, filter the groups of this class that have the membership attribute
		for(LdapGroupType groupType : this.groupTypes) {
			Filter objectClassFilter = Filter.createEqualityFilter("objectclass", groupType.getObjectClass());
			Filter memberAttrFilter = Filter.createPresenceFilter(groupType.getMembershipAttrName());
			Filter andFilterForGroupType = Filter.createANDFilter(objectClassFilter, memberAttrFilter);
			subFilterList.add(andFilterForGroupType);
		}// end of loop to create the filter for all group types

		// At the end of loop, if there are group class configured, filter at least an AND as sub-filter.
		// In OR with multiple AND's, in such case, make an OR of them
		if(subFilterList.size() > 1) {
			filter = Filter.createORFilter(subFilterList);
		}else if(subFilterList.size() == 1) {
			filter = subFilterList.get(0);
		}else{
			LOGGER.error("No group objectClass subfilter because no group object classes configured");
		}
		return filter;
	}

	/**
	 * Lookup is case-insensitive through a lower-cased map. Each new type also needs a case in
	 * both search switches, or those searches throw.
	 */
	private enum LdapGroupType {
		// Only 'groupOfURLs' is supported
		GROUP_OF_URLS("groupOfURLs", "memberURL");


		// Build a map for the group types, mapped to their search objectClass name, all in lower case
		private static Map<String, LdapGroupType> objectClassToLdapGroupTypeMap = new HashMap<String, LdapGroupType>();
		static{
			for (LdapGroupType groupType : LdapGroupType.values()) {
				objectClassToLdapGroupTypeMap.put(groupType.getObjectClass().toLowerCase(), groupType);
			}
		}

		// objectClass string case sensitive value
		private final String objectClass;

		private final String membershipAttrName;

		LdapGroupType(String objectClass, String membershipAttrName) {
			this.objectClass = objectClass;
			this.membershipAttrName = membershipAttrName;
		}

		/**
		 * Select one of the valid enum values
		 * 
		 * @param objectClass
		 *            case insensitive LDAP objectClass value
		 * @return the unique Groups enum type for the given object class, or null if no such group type can be found
		 */
		public static final LdapGroupType getByObjectClass(String objectClass) {

			if (objectClass == null) {
				return null;
			}

			// A null or unrecognized class yields null, and the constructor turns that into a
			// configuration error.
			return objectClassToLdapGroupTypeMap.get(objectClass.toLowerCase());
		}

		public String getObjectClass() {
			return objectClass;
		}

		public String getMembershipAttrName() {
			return membershipAttrName;
		}

	}

	/**Internal in-memory LDAP groups cache */
	private class CachedGroupData {


		private final ConcurrentMap<String, LdapGroupRef> availableGroups;

		public CachedGroupData(final Map<String, LdapGroupRef> ldapGroups) {

			// Sized to the input, with load factor 0.9 and concurrency level 1. The shown code
			// fills the map only here.
			this.availableGroups = new ConcurrentHashMap<String, LdapGroupRef>(ldapGroups.size(), 0.9F, 1);
			this.availableGroups.putAll(ldapGroups);
		}

		/**
		 * @return this object's internal structure
		 */
		ConcurrentMap<String, LdapGroupRef> getAvailableGroups() {

			return availableGroups;
		}

		/**
		 * This method is responsible to identify a user's LDAP group memberships from the information available in this object's collection of
		 * groups.
		 * 
		 * @param userDn
		 *            the DN of the user whose group memberships will be returned
		 * @return the collection of LDAP group names (DN) that this user belongs to.
		 */
		Set<String> getMemberOfLdapGroup(String userDn) {
			Set<String> memberOf = new HashSet<String>();
			if (StringUtils.isNotEmpty(userDn)) {
				// Each lookup scans every cached group, so its cost grows with the number of
				// groups.
				Collection<LdapGroupRef> groups = this.availableGroups.values();
				for(LdapGroupRef group : groups) {
					// This is an exact, case-sensitive comparison with the member DNs as the
					// server returned them at load time. A userDn spelled with different case or
					// spacing finds no groups.
					if(group.members.contains(userDn)) {
						memberOf.add(group.getDn());
					}
				}
			}
			return memberOf;
		}
	}
	/**
	 * Members are added during the load, before the ref is published in a cache.
	 */
	public class LdapGroupRef {

		private final LdapGroupType type;

		private final String dn;

		private final String normalizedDN;

		private final Set<String> members;

		public LdapGroupRef(LdapGroupType type, String dn) throws IllegalArgumentException {

			if (type == null) {
				throw new IllegalArgumentException("illegal null LdapGroupType");
			}
			if (dn == null) {
				throw new IllegalArgumentException("illegal null LdapGroup DN");
			}

			this.type = type;
			this.dn = dn;
			// Trimmed, lower-cased form of the DN, used for the DN part of equals.
			this.normalizedDN = dn.trim().toLowerCase();
			this.members = new HashSet<String>();
		}

		public LdapGroupType getType() {
			return type;
		}

		public String getDn() {
			return dn;
		}

		public void addMember(String memberDn) {

			// Null or empty member DNs are dropped.
			if (StringUtils.isNotEmpty(memberDn)) {
				members.add(memberDn);
			}
		}

		@Override
		public boolean equals(Object o) {

			if (o == null) {
				return false;
			} else if (o == this) {
				return true;

			} else if (!(o instanceof LdapGroupRef)) {
				return false;

			} else {
				LdapGroupRef other = (LdapGroupRef) o;

				if (this.type != other.getType()) {
					return false;
				} else if (!this.normalizedDN.equals(other.getDn().trim().toLowerCase())) {
					return false;
				} else if (!this.normalizedDN.equals(other.getDn().trim().toLowerCase())) {
					return false;
				} else if (members.size() != other.members.size()) {
					return false;
				} else {
					return (this.hashCode() == other.hashCode());
				}
			}
		}

		/**
		 * @return the hash code for this object, computed from its type, DN and members
		 */
		@Override
		public int hashCode() {

			// hashCode covers the members, so it changes as members are added. The shown maps key
			// by DN string, not by this object.
			int h = 17;
			h = 31 * h + this.type.hashCode(); // same LdapGroupType enums have the same hashCode
			h = 31 * h + this.dn.hashCode();
			h = 31 * h + this.members.hashCode();

			return h;
		}

	}

}
