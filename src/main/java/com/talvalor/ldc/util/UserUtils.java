package com.talvalor.ldc.util;

import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserUtils.class);
	
	/**
	 * Compute the MD5 digest of the user's field values.
	 * 
	 * @param user a {@code User} value
	 * @param advancedMode a {@code boolean} value
	 * @param fieldsConfiguration a FieldsConfiguration value
	 * @return MD5 hash of the user's field values
	 * @throws IllegalArgumentException if the user object is null
	 * @see DigestUtils#md5Hex(String)
	 */
	public static final String computeMD5Digest(final User user, boolean advancedMode, final FieldsConfiguration fieldsConfiguration) {
		// The digest is the hex MD5 of values joined with '#' in a fixed order. Null and empty
		// values hash the same, and a value containing '#' can shift field boundaries.
		if (user == null) {
			throw new IllegalArgumentException("User is null");
		}
		String md5Hash = null;
		if (advancedMode) {
			// --------------------------
			// Compute MD5 hash using only the @LDAP_Attributes
			// --------------------------
			if (fieldsConfiguration == null) {
				throw new IllegalArgumentException("Fields Configuration is null");
			}
			// According to user configuration: @LDAP_Attributes
			Set<String> fieldNameSet = new HashSet<String>();
			// The set drops duplicate names, and the sort after it makes the digest independent of
			// configuration order.
			fieldNameSet.addAll(fieldsConfiguration.getFieldNameList());
			String[] fieldNameArray = StringUtils.toStringArray(fieldNameSet);
			// Natural String order is case-sensitive, so "Mail" sorts before "cn".
			Arrays.sort(fieldNameArray);
			StringBuilder sb = new StringBuilder();
			for (String fieldName : fieldNameArray) {
				// A missing value still appends "#", so later fields keep their position.
				sb.append(StringUtils.defaultString(user.get(fieldName))).append("#");
			}
			String s = sb.toString();
			md5Hash = DigestUtils.md5Hex(s);
			LOGGER.debug(String.format("advanced_mode=true: raw='%s', md5='%s'", s, md5Hash));
		}
		else {
			// --------------------------
			// Compute MD5 hash using only the Special Fields and Custom Fields
			// --------------------------
			StringBuilder sb = new StringBuilder();
			// This field order is part of the hash input; reordering it changes every stored
			// digest.
			sb.append(StringUtils.defaultString(user.get(User.StaticField.GIVENNAME))).append("#");
			sb.append(StringUtils.defaultString(user.get(User.StaticField.SN))).append("#");
			sb.append(StringUtils.defaultString(user.get(User.StaticField.MAIL))).append("#");
			sb.append(StringUtils.defaultString(user.get(User.StaticField.DN))).append("#");
			sb.append(StringUtils.defaultString(user.get(User.StaticField.MEMBEROF))).append("#");
			sb.append(StringUtils.defaultString(user.get(User.StaticField.EXTERNAL_ID))).append("#");
			// According to user configuration: @Custom_Columns
			Set<String> customFieldNameSet = user.getCustomFieldMap().keySet();
			String[] customFieldNameArray = StringUtils.toStringArray(customFieldNameSet);
			// Custom field names are sorted so the HashMap key order cannot change the digest.
			Arrays.sort(customFieldNameArray);
			for (String fieldName : customFieldNameArray) {
				sb.append(StringUtils.defaultString(user.get(fieldName))).append("#");
			}
			String s = sb.toString();
			md5Hash = DigestUtils.md5Hex(s);
			LOGGER.debug(String.format("advanced_mode=false: raw='%s', md5='%s'", s, md5Hash));
		}
		return md5Hash;
	}

	/**
	 * Does the user have group membership?
	 * @param user the {@code User} object
	 * @return {@code true} if user was assigned one or more groups
	 */
	public static final boolean hasAssignedGroups(final User user) {
		if (user == null) {
			return false;
		}
		String memberOfStr = user.get(User.StaticField.MEMBEROF);
		// A blank memberOf counts as no groups.
		if(StringUtils.isEmpty(memberOfStr)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Parse a semicolon (";") delimited string of group DNs.
	 * @param user the {@code User} object
	 * @return list of group DN strings
	 */
	public static final List<String> parseGroupDNList(final User user) {
		List<String> groupDNList = new ArrayList<String>();
		if (user == null) {
			return groupDNList;
		}
		String memberOfStr = user.get(User.StaticField.MEMBEROF);
		if(StringUtils.isEmpty(memberOfStr)) {
			return groupDNList;
		}
		// Segments are trimmed but empty ones are kept: "a; ;b" gives ["a","","b"]. Trailing empty
		// segments are dropped by split.
		String[] groupDNArray = memberOfStr.split(";"); 
		for (String groupDN : groupDNArray) {
			groupDNList.add(groupDN.trim());
		}
		return groupDNList;
	}

	/**
	 * member_of field, multi-valued attribute like:
	 *   cn=group,dc=domain,dc=com;cn=group2,dc=domain,dc=com
	 * @param userGroupDNList the current list of groups belonging to the user
	 * @return a ";" semi-colon separated string
	 *   member_of: null, or one or more groups cn=blah1,cn=....;cn=blahn,cn=...
	 */
	public static String generateMemberOfValue(Collection<String> userGroupDNList) {
		if (userGroupDNList == null || userGroupDNList.size() == 0) {
			// Returns null, not "", when there are no groups.
			return null;
		}
		// The array is a copy, so sorting it leaves the caller's collection untouched.
		String[] userGroupDNArray = userGroupDNList.toArray(StringUtils.EMPTY_STRING_ARRAY);
		if (userGroupDNArray.length > 1) {
			// A case-insensitive sort makes the same groups in any input order produce the same
			// string. The sort is stable, so names differing only in case keep their input order.
			Arrays.sort(userGroupDNArray, String.CASE_INSENSITIVE_ORDER);
		}
		StringBuilder sb = new StringBuilder();
		for (String groupDN : userGroupDNArray) {
			// The separator depends on the buffer length, so an empty first DN yields no leading
			// ';': ["", "b"] gives "b".
			if (sb.length() > 0) {
				// Not the first element, prepend a semi-colon separator like: memberOf
				sb.append(";");
			}
			sb.append(groupDN);
		}
		return sb.toString();
	}
	
	/**
	 * Check whether user is in the selected OU including any OU nested hierarchy.<br>
	 * If usrOU is part of the excluded OU hierarchy, then return 'false'.
	 * @param userOU target DN to test if it is nested in the selectedOUs hierarchy
	 * @param selectedOUs OUs that include nested hierarchical OUs; if null the return value = false
	 * @param excludedOus OUs to be excluded within selectedOUs hierarchy; if null then empty
	 * @return if true, then userOU belongs in the selectedOUs hierarchy
	 *  <ul> 
	 *  <li>Empty list of selectedOUs = 'false'</li>
	 *  <li>Not included in a selected OU = 'false'</li>
	 *  <li>Matched an excluded OU = 'false'</li>
	 *  </ul>
	 *  For example, for selectedOUs: OU=Ottawa,DC=example,DC=com, the following tests:
	 *  <ul>
	 *  <li>Should return 'true':
	 *    <ul>
	 *    <li>OU=FNMN,OU=Ottawa,DC=example,DC=com\n
	 *    <li>OU=Users,OU=ITS,OU=FNMN,OU=Ottawa,DC=example,DC=com\n
	 *    <li>OU=Ottawa,DC=example,DC=com
	 *    </ul>
	 *  <li>Should return 'false':
	 *    <ul>
	 *    <li>Ottawa, Canada
	 *    <li>OU=Montreal,DC=example,DC=com
	 *    <li>Ou=Users,OU=Monreal,DC=example,DC=com
	 *    </ul>
	 *  </ul>
	 */
	public static boolean isUserOUSelected(final String userOU, final List<String> selectedOUs, List<String> excludedOus) {
		if (userOU == null) {
			return false;
		}
		if (selectedOUs == null || selectedOUs.size() == 0) {
			return false;
		}
		if (excludedOus == null) {
			excludedOus = Arrays.asList(StringUtils.EMPTY_STRING_ARRAY);
		}
		// Each pass strips the leftmost RDN and walks up the tree: "OU=Users,OU=ITS,DC=ex" becomes
		// "OU=ITS,DC=ex", then "DC=ex". Matching is whole-string and case-insensitive, with no
		// whitespace normalisation.
		for (	String currentUserOU =  userOU;
				currentUserOU.length() > 0; 
				currentUserOU = currentUserOU.substring(currentUserOU.indexOf(',') + 1)) 
		{
			final String processingOu =  currentUserOU;
			// Exclusion is tested before selection at every level. An excluded OU nested under a
			// selected one is met first, so it wins, and an OU in both lists gives false.
			if (excludedOus.stream().anyMatch(processingOu::equalsIgnoreCase)) {
				// Do not scan the OUs higher in the hierarchy, return 'false'
				return false;
			}
			if (selectedOUs.stream().anyMatch(processingOu::equalsIgnoreCase)) {
				// Example, selectedOU = OU=Ottawa,DC=example,DC=com and one of following DN:
				//   a. OU=FNHQ,OU=Ottawa,DC=example,DC=com
				//   b. OU=Users,OU=ITS,OU=FNHQ,OU=Ottawa,DC=example,DC=com
				//   c. OU=Ottawa,DC=example,DC=com
				return true;
			}
			int index = currentUserOU.indexOf(',');
			// Without a comma, indexOf+1 is 0, so the substring would return the same string and
			// loop forever.
			if (index <= 0) {
				// No higher level left in the hierarchy
				break;
			}
		}
		// A miss...no selected OU found
		return false;
	}

	/**
	 * Find all extant users with distinguished names outside the selected OU list. 
	 * @param syncUserMap {@code [String, SyncUser]} a mapping of extant users by external ID
	 * @param ouList the current list of selected OUs
	 * @param ouExcludedList the current list of excluded OUs
	 * @return list of users that don't belong in the selected OU
	 */
	public static List<SyncUser> getUnselectedUsersList(
		final Map<String, SyncUser> syncUserMap, final List<String> ouList, final List<String> ouExcludedList) {
		
		List<SyncUser> unselectedSyncUserList = new ArrayList<SyncUser>();
		if (syncUserMap != null && syncUserMap.size() > 0) {
			// When the map is non-empty, both lists must be non-null for these log calls, even
			// though isUserOUSelected tolerates nulls.
			LOGGER.debug("selectedOUList=" + ouList.toString());
			LOGGER.debug("excludedOUList=" + ouExcludedList.toString());
			for (String externalId : syncUserMap.keySet()) {
				SyncUser syncUser = syncUserMap.get(externalId);
				String userDN = syncUser.getDistinguishedName();
				// DNs without a comma, or starting with one, are added to neither result. The DN
				// must not be null.
				int index = userDN.indexOf(',');
				if (index > 0) {
					// Drops the user's own RDN: "CN=Ann,OU=Ottawa,DC=ex" gives "OU=Ottawa,DC=ex".
					String userOU = userDN.substring(index + 1);
					if (!isUserOUSelected(userOU, ouList, ouExcludedList)) {
						// If false, then the user is no longer included in the @OU_Include_List
						LOGGER.debug("user is no longer selected by an OU: userDN=" + userDN + ", userOU=" + userOU);
						unselectedSyncUserList.add(syncUser);
					}
					else {
						LOGGER.debug("user is still selected by an OU: userDN=" + userDN + ", userOU=" + userOU);
					}
				}

			}
		}
		return unselectedSyncUserList;
	}

	/**
	 * Check if a user's distinguished name is nested in any of the selected OU including nested ones.
	 * @param user see {@code User}
	 * @param selectedOUList the list of selected OUs that includes nested OUs
	 * @param ouExcludedList the list of OUs to exclude from the selected list of OUs
	 * @return {@code true} if the user belongs in the selected OUs, including nested OUs
	 */
	public static boolean isUserDnOuSelected(final User user, final List<String> selectedOUList, final List<String> ouExcludedList) {
		String userDn = user.get(User.StaticField.DN);
		// A DN without a comma gives indexOf -1 and substring(0), so the whole DN is tested as the
		// OU.
		String userOu = userDn.substring(userDn.indexOf(',') + 1);
		return isUserOUSelected(userOu, selectedOUList, ouExcludedList);
	}

	/**
	 * Check if the value of the user DN's first <b>rdnAttribute=value</b> pair matches the user's
	 * attribute of the same name.<br>
	 * Example: for a user DN like cn=username,dc=example,dc=org, the user's cn attribute<br>
	 * must equal <b>username</b> (case insensitive).
	 * @param user the {@code User} object
	 * @return {@code true} if user meets the criteria specified above
	 */
	public static boolean validateDnConsistency(final User user) {
		boolean isDnValid = false;
		String userDn = user.get(User.StaticField.DN);
		// The DN must contain '=', or substring(0,-1) throws.
		String rdnAttrName = userDn.substring(0, userDn.indexOf('='));
		String attrValue = user.get(rdnAttrName);
		if (attrValue == null) {
			// Attempt to find a lowercase attribute name
			attrValue = user.get(rdnAttrName.toLowerCase());
		}
		if (attrValue != null) {
			// get actual DN value of rdnAtribute, i.e: [rdnAttr]=value,dc=example,dc=com
			String rdnAttrValue = userDn.substring(userDn.indexOf('=') + 1, userDn.indexOf(','));
			// The comparison is case-insensitive but not trimmed, and escaped characters in the DN
			// are not decoded.
			if (attrValue.equalsIgnoreCase(rdnAttrValue)) {
				isDnValid = true;
			}
		}
		return isDnValid;
	}
	
}
