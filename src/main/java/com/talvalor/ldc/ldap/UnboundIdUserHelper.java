/*
 * Turns one LDAP search entry into an immutable User. It checks the inputs, then copies each
 * requested attribute into a User.Builder, either as a static field or as a custom field. Next it
 * sets the external id from the UUID attribute and merges the entry's own memberOf group DNs with
 * those the GroupService returns for the DN. Last it sets member_of and dn and builds. A
 * GroupService failure is rethrown as LdapClientException.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.UserUtils;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class used for instantiating user objects returned by the
 * UnboundIdLdapClient class.
 */
public class UnboundIdUserHelper {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(UnboundIdUserHelper.class);
	private GroupService groupService;
	
	public UnboundIdUserHelper(GroupService groupService) {
		this.groupService = groupService;
	}

	/**
	 * Retrieves a user object from an ldap entry
	 */
	public User buildUserFromEntry(String userDn, String[] fieldNames, SearchResultEntry entry, 
			String uuidAttrName) throws LdapClientException {
		if (userDn == null) {
			throw new LdapClientException("Invalid buildUserFromEntry request: null User DN");
		}
		// The DN is trimmed before the check, so a DN made only of whitespace is rejected as well.
		if ("".equals(userDn.trim())){
			throw new LdapClientException("Invalid buildUserFromEntry request: zero length userDn");
		}
		
		if (fieldNames == null){
			throw new LdapClientException("Invalid buildUserFromEntry request: null fieldsList");
		}
		
		if (entry == null){
			throw new LdapClientException("Invalid buildUserFromEntry request: null Entry");
		}
		
		Set<String> userGroupDNList =  new HashSet<String>();

		User user = null;
		User.Builder userBuilder = new User.Builder();
		String value;
		User.StaticField staticField;

		// A requested attribute that is absent leaves value null, which the builder stores as an
		// empty string.
		for(String fieldName : fieldNames) {
			value = null;
			Attribute attribute = entry.getAttribute(fieldName);
			if (attribute != null) {
				String[] values = attribute.getValues();
				// multiple values are joined with ';', so escape it inside each value
				if(values.length > 1) {
					for(int i = 0; i <values.length; i++) {
						// '%' is replaced before ';' so that the '%' inside a new "%3B" is not
						// escaped again into "%253B".
						values[i] = values[i].replace("%", "%25").replace(";", "%3B");
					}
				}
				value = String.join(";", values);
			}
			staticField = User.StaticField.getByFieldName(fieldName);

			if (staticField != null) {
				// memberOf values are not set here; their raw, unescaped DNs go into the set, so
				// duplicates collapse before the group service results are merged in.
				if (staticField == User.StaticField.MEMBEROF) {
					if (attribute != null) {
						String[] userGroups = attribute.getValues();
						Collections.addAll(userGroupDNList, userGroups);
						LOGGER.debug("UnboundIdUserHelper.buildUserFromEntry(): set static field=" + fieldName +
								"=" + Arrays.toString(userGroups));
					}
				} else {
					userBuilder.setField(staticField, value);
					LOGGER.debug("UnboundIdUserHelper.buildUserFromEntry(): set static field=" + fieldName +
							"=" + value);
				}
			} else {
				userBuilder.setField(fieldName, value);
				LOGGER.debug("UnboundIdUserHelper.buildUserFromEntry(): set custom field=" + fieldName +
						"=" + value);
			}
		}

		// This runs after the field loop, so it overwrites any external_id value set there from
		// fieldNames.
		Attribute uuidAttribute = entry.getAttribute(uuidAttrName);
		if (uuidAttribute != null) {
			userBuilder.setField(User.StaticField.EXTERNAL_ID, uuidAttribute.getValue());
		}

		try {
			// The group service receives the direct groups found so far, and its result is added
			// to the same set.
			userGroupDNList.addAll(this.groupService.getGroupMemberships(userDn, userGroupDNList));
		} catch (GroupServiceException e) {
			throw new LdapClientException("buildUserFromEntry: getGroupMembership", e);
		}

		String memberOf = UserUtils.generateMemberOfValue(userGroupDNList);
		// member_of is always set, and it becomes an empty string when there are no groups.
		if (memberOf == null) {
			memberOf = "";
		}

		LOGGER.debug("UnboundIdLdapUtils.buildUserFromEntry(): set static field member_of=" + memberOf);

		// set member of static field
		userBuilder.setField(User.StaticField.MEMBEROF, memberOf);

		// set dn static field
		userBuilder.setField(User.StaticField.DN, userDn);


		// build and return user
		user = userBuilder.build();

		return user;
	}
}
