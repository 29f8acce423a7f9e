/*
 * Helper operations over the pool wrapper for user handling: mapping a search entry to a User,
 * reading an entry by DN, building Entry objects for new users, splitting off a parent DN and
 * building user search filters. getEntityByDN is the only method here that takes a pooled
 * connection, and it hands back any connection it got through releaseConnection in a finally
 * block. The release helpers log and swallow errors, so cleanup never throws to the caller.
 * generateUserEntry drives getParentEntry and generateEntry, taking attribute names from a
 * FieldsConfiguration and values from the User's static and custom field maps.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.auth.LdapAuthServiceException;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.StringUtils;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UnboundIdLdapUtils {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(UnboundIdLdapUtils.class);

    /**
     * Not null-checked; every pooled connection used here comes from and returns to this wrapper.
     */
    private final UnboundIdLdapConnectionPool connectionPool;

    public UnboundIdLdapUtils(final UnboundIdLdapConnectionPool connectionPool) {
        super();

        this.connectionPool = connectionPool;
    }


    /**
     * The DN comes from userDN, not from the entry's own DN. Each attribute becomes a static field
     * when getByFieldName recognises its name, and otherwise a custom field under the attribute's
     * own name. Only the first value of each attribute is kept, because Attribute.getValue returns
     * one value.
     */
    public User createUserforAuthentication(final String userDN, final SearchResultEntry entry) throws LdapAuthServiceException {
        User u = null;

        User.Builder b = new User.Builder();

        b.setField(User.StaticField.DN, userDN);

        Collection<com.unboundid.ldap.sdk.Attribute> c = entry.getAttributes();
        // A null or empty attribute collection yields a User holding only the DN.
        if ((c != null) && (c.size() > 0)) {
            Iterator<com.unboundid.ldap.sdk.Attribute> i = c.iterator();
            while (i.hasNext()) {
                com.unboundid.ldap.sdk.Attribute a = i.next();
                String fieldName = a.getName();
                User.StaticField staticField = User.StaticField.getByFieldName(fieldName);
                if (staticField != null) {
                    b.setField(staticField, a.getValue());
                    LOGGER.debug("UnboundIdLdapUtils.createUser(): set static field="
                                    + fieldName
                                    + "="
                                    + a.getValue());
                }
                else {
                    b.setField(a.getName(), a.getValue());
                    LOGGER.debug("UnboundIdLdapUtils.createUser(): set custom field="
                                    + fieldName
                                    + "="
                                    + a.getValue());
                }
            }
        }

        u = b.build();

        return u;
    }

    /**
     * Returns null when no entry exists at dn, which is UnboundID getEntry's result in that case;
     * a null dn or a pool or LDAP failure throws LdapClientException.
     */
    public SearchResultEntry getEntityByDN(String dn) throws LdapClientException {
        if (dn == null) {
            throw new LdapClientException("invalid null DN");
        }

        SearchResultEntry result = null;
        LDAPConnection c = null;
        try {
            // If getConnection throws, c stays null and the finally block skips the release.
            c = connectionPool.getConnection();
            result = c.getEntry(dn);
        }
        catch (LifecycleException e) {
            LOGGER.error("getEntityByDN(): LifecycleException", e);
            throw new LdapClientException("getEntityByDN(): LifecycleException", e);
        }
        catch (LDAPException e) {
            LOGGER.error("getEntityByDN(): LDAPException", e);
            throw new LdapClientException("getEntityByDN(): LDAPException "
                    + "attempting to get: DN="
                    + dn,
                    e);
        }
        finally {
            if (c != null) {
                // Runs both on success and after an LDAPException; releaseConnection swallows its
                // own errors, so the caller sees the original exception.
                releaseConnection(c);
                c = null;
            }
        }

        return result;
    }

    /**
     * Builds the DN as the RDN string, a comma, then parentDN unchanged. For example, uid and jdoe
     * with parent "ou=people,dc=example" give "uid=jdoe,ou=people,dc=example", and a null or blank
     * parent gives just "uid=jdoe".
     */
    public Entry generateEntry(
            final String rdnAttrName,
            final String rdnAttrValue,
            final String parentDN,
            final String[] objectClasses,
            final Collection<Attribute> additionalAttributes) {

        RDN rdn = new RDN(rdnAttrName, rdnAttrValue);

        String dn;
        if (parentDN == null || parentDN.trim().length() == 0) {
            dn = rdn.toString();
        }
        else {
            dn = new StringBuilder(rdn.toString()).append(',').append(parentDN).toString();
        }

        // objectClass receives every given class as a value, and the naming attribute is added so
        // the entry holds its own RDN value.
        Entry entry = new Entry(dn
                ,new Attribute("objectClass",objectClasses)
                ,new Attribute(rdnAttrName, rdnAttrValue));

        if (additionalAttributes != null) {
            for(Attribute a : additionalAttributes) {
                // Entry.addAttribute merges values into an attribute of the same name that is
                // already present, such as the RDN attribute.
                entry.addAttribute(a);
            }
        }
        return entry;
    }

    /**
     * Requires a User with a non-empty DN field and at least one object class, and fieldsConfig is
     * used without a null check. The entry gets one single-valued attribute per configured field
     * that has a value, plus a derived cn when needed.
     */
    public Entry generateUserEntry(
            final User user,
            final String[] userObjectClasses,
            final FieldsConfiguration fieldsConfig) throws LdapClientException {
        if (user == null) {
            throw new LdapClientException("Invalid null User");
        }
        if (userObjectClasses == null) {
            throw new LdapClientException("Invalid null User ObjectClasses");
        }
        if (userObjectClasses.length == 0) {
            throw new LdapClientException("Invalid empty User ObjectClasses");
        }

        String userDN = user.get(User.StaticField.DN);
        if (StringUtils.isEmpty(userDN)) {
            throw new LdapClientException("Missing required User field: "
                                                + User.StaticField.DN.getFieldName());
        }

        List<Attribute> attrList = new ArrayList<>();

        // Only field names listed in the configuration become attributes; other fields on the User
        // are left out.
        List<String> configuredFields = fieldsConfig.getFieldNameList();

        Map<String,String> staticFieldMap = user.getStaticFieldMap();
        Map<String,String> customFieldMap = user.getCustomFieldMap();


        // Add configured static and custom fields to the LDAP entry attributes
        for (String fieldName : configuredFields) {
            if(User.StaticField.DN.getFieldName().equalsIgnoreCase(fieldName) ||
                    User.StaticField.MEMBEROF.getFieldName().equalsIgnoreCase(fieldName)) {
                // Skip "DN" or "memberOf" field - neither is
                // an LDAP Entry attribute nor user attribute
                continue;
            }
            // The static map is checked first, so a name present in both maps takes the static
            // value. Its keys are the static fields' lower-case names, e.g. "givenname".
            if(staticFieldMap.containsKey(fieldName.toLowerCase())) {
                // The lookup is lower-cased, but the attribute keeps the configured spelling: a
                // configured "givenName" reads the "givenname" key and yields a "givenName"
                // attribute.
                String fieldValue = staticFieldMap.get(fieldName.toLowerCase());
                attrList.add(new Attribute(fieldName, fieldValue));
                continue;
            }
            // Custom fields are matched with the exact configured case.
            if(customFieldMap.containsKey(fieldName)) {
                String fieldValue = customFieldMap.get(fieldName);
                attrList.add(new Attribute(fieldName, fieldValue));
                continue;
            }
            // A configured field with no value on the User adds nothing to the entry.
            LOGGER.debug("generateUserEntry :: Add User to LDAP -  configured field not" +
                    " in maps: " + fieldName);
        }
        // For example, givenname "Ada" and sn "Lovelace" with no cn give cn "Ada Lovelace"; if
        // either name is empty, no cn is added.
        String cnValue = user.get("cn");
        // make sure to add a cn attribute with value when none is set
        if (org.apache.commons.lang3.StringUtils.isBlank(cnValue)) {
            String givenName = user.get(User.StaticField.GIVENNAME);
            String sn = user.get(User.StaticField.SN);
            if ( StringUtils.isNotEmpty(givenName) && StringUtils.isNotEmpty(sn) ) {
                cnValue = String.format("%s %s", givenName, sn);
                attrList.add(new Attribute("cn", cnValue));
            }

        }

        // The parent is null when the DN has no unescaped comma, and generateEntry then uses the
        // RDN alone; the substring below requires userDN to contain '='.
        String parentDN = getParentEntry(userDN);
        // The RDN attribute name is the part of the DN before the first '='
        final String  rdnAttrName = userDN.substring(0,userDN.indexOf('='));
        // The RDN value comes from the user's fields when set, else from the DN text, and the
        // entry DN is rebuilt from it.
        String rdnAttrValue = user.get(rdnAttrName);
        // For example, "uid=jdoe,ou=people" yields "jdoe". A field value that differs from the DN
        // text wins, so uid "jsmith" would give the entry DN "uid=jsmith,ou=people".
        if (rdnAttrValue == null) {
            try {
                rdnAttrValue = new DN(userDN).getRDN().getAttributeValues()[0];
            }
            catch (LDAPException e) {
                // A DN that UnboundID cannot parse is reported as an invalid User DN, with the
                // parse error as the cause.
                throw new LdapClientException("Invalid User DN: " + userDN, e);
            }
        }

        // If attrList also holds the RDN attribute, its values are merged into the naming
        // attribute.
        Entry userEntry = generateEntry(rdnAttrName, rdnAttrValue, parentDN, userObjectClasses, attrList);
        LOGGER.debug("\"generateUserEntry :: User Entry generated with DN :" +
                userEntry.getDN());
        return userEntry;
    }

    /**
     * Gets the parent entry of a Directory entry.
     *
     * @param entryStr The directory entry whose parent needs to be retrieved.
     * @return The parent entry of the specified entry, or {@code null}
     * if the specified entry represents the root entry.
     */
    public String getParentEntry(String entryStr) {
        if (StringUtils.isEmpty(entryStr)) {
            // If empty string, return null as there is no parent entry
            return null;
        }

        String parentEntry = null;
        int index = indexOfUnescapedComma(entryStr);
        // Splits at the first unescaped comma: "uid=jdoe,ou=people,dc=example" gives "ou=people,dc=example".
        // With no comma, or a comma at index 0, the result is null.
        if (index > 0) {
            parentEntry = entryStr.substring(index + 1);
        }
        return parentEntry;
    }

    /**
     * Returns the index of the first comma that is not escaped with a backslash, or -1 when there
     * is none.
     */
    private static int indexOfUnescapedComma(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\') {
                // Skips the escaped character, so "cn=Doe\, John,ou=people" passes over the comma
                // at index 7 and returns 13.
                i++;
            }
            else if (ch == ',') {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null connection is logged with a freshly made NullPointerException for its stack trace,
     * not thrown. Pool errors are logged and not rethrown, so callers can release inside finally
     * blocks without masking an earlier exception.
     */
    public void releaseConnection(LDAPConnection c) {
        if (c == null) {
            NullPointerException e = new NullPointerException("null LDAPConnection");
            LOGGER.warn("Cannot release null LDAPConnection to pool", e);
            return;
        }
        try {
            connectionPool.releaseConnection(c);
        }
        catch (final LDAPException e) {
            LOGGER.warn("LDAPException received on releaseConnection", e);
        }
        catch (LifecycleException e) {
            LOGGER.warn("LifecycleException received on releaseConnection", e);
        }
        finally {
            c = null;
        }
    }

    /**
     * Same null and error handling as releaseConnection, but the pool discards the connection
     * instead of reusing it.
     */
    public void releaseUnusableConnection(LDAPConnection c) {
        if (c == null) {
            NullPointerException e = new NullPointerException("null LDAPConnection");
            LOGGER.warn("Cannot release unusable null LDAPConnection", e);
            return;
        }
        try {
            connectionPool.releaseUnusableConnection(c);
        }
        catch (final LDAPException e) {
            LOGGER.warn("LDAPException received on releaseUnusableConnection", e);
        }
        catch (LifecycleException e) {
            LOGGER.warn("LifecycleException received on releaseUnusableConnection", e);
        }
        finally {
            c = null;
        }
    }

    /**
     * For example, ("uid", "jdoe") gives
     * (&(|(objectclass=person)(objectclass=inetOrgPerson)(objectclass=organizationalPerson))(uid=jdoe)).
     * The value is an assertion value, so filter special characters in it are matched literally,
     * not parsed.
     */
    public Filter createUserSearchFilter(String userField, String value) {
        Filter objectClassFilter = createAllUsersFilter();

        Filter userFieldFilter = Filter.createEqualityFilter(userField, value);

        return Filter.createANDFilter(objectClassFilter, userFieldFilter);
    }

    /**
     * Matches an entry that has any one of the three person object classes.
     */
    private Filter createAllUsersFilter() {
        Filter personFilter = Filter.createEqualityFilter("objectclass", "person");
        Filter inetOrgPersonFilter = Filter.createEqualityFilter("objectclass", "inetOrgPerson");
        Filter orgPersonFilter = Filter.createEqualityFilter("objectclass", "organizationalPerson");

        return Filter.createORFilter(personFilter, inetOrgPersonFilter, orgPersonFilter);
    }
}
