package com.talvalor.ldc.sync;

import com.talvalor.ldc.config.FieldConfig;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.UserUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for user sync functionality
 * 
 */
public final class UserSyncHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger( UserSyncHelper.class );

    /** Map Configuration **/
    public static final float CONCURRENT_MAP_LOAD_FACTOR = 0.90f;
    public static final int CONCURRENT_MAP_CONCURRENCY_LEVEL = 1;


    /**
     * Returns the OneLogin users not in LDAP (by comparing with ldapUserMap):
     * <p>
     * 
     * Filtering criteria applied:
     * 
     *     If SelectedOUList contains LDAP OUs then:<br/>
     *         The OU of the user DN (the part after the first comma) must be selected and not excluded<br/><br/>
     *     else: <br/>
     *         No user is returned<br/><br/>
     *         
     * @param olSyncUserMap {@link SyncUser} map from the OneLogin user repository.
     * @param ldapUserMap {@link User} map from the LDAP user repository.
     * @param selectedOUList List of organization units selected for the sync.
     * @param ouExcludedList List of organization units excluded from the sync.
     * @return Difference between both user maps according to the specified filtering criteria
     *         
     */
    public static final Map<String, SyncUser> getOneLoginUsersNotInLdap( final Map<String, SyncUser> olSyncUserMap, 
                                                                         final Map<String, User> ldapUserMap, 
                                                                         final List<String> selectedOUList, 
                                                                         final List<String> ouExcludedList )
    {
        final Map<String, SyncUser> olUsersNotInLdapMap = new HashMap<String, SyncUser>();

        // Either map null or empty gives an empty result, so an empty LDAP map returns no users
        // rather than every OneLogin user.
        if ( olSyncUserMap == null || 0 == olSyncUserMap.size() || ldapUserMap == null || 0 == ldapUserMap.size() )
        {
            return olUsersNotInLdapMap;
        }

        // With no selected OUs nothing is returned, whatever the excluded list holds.
        if (selectedOUList == null || selectedOUList.isEmpty() ) {
            return olUsersNotInLdapMap;
        }

        for( String externalId : olSyncUserMap.keySet() ) {
            // Check if known user
            if (!ldapUserMap.containsKey(externalId)) {
                SyncUser olSyncUser = olSyncUserMap.get(externalId);
                String userDN = olSyncUser.getDistinguishedName();
                // The OU is everything after the first comma: "cn=a,ou=Sales,dc=example,dc=com"
                // gives "ou=Sales,dc=example,dc=com". A DN with no comma, or one starting with a
                // comma, is skipped.
                int ix = userDN.indexOf(',');
                if (ix > 0) {
                    String userOU = userDN.substring(ix+1);
                    if (UserUtils.isUserOUSelected(userOU, selectedOUList, ouExcludedList)) {
                        olUsersNotInLdapMap.put(externalId, olSyncUser);
                    }
                }
            }
        }
        return olUsersNotInLdapMap;
    }

    /**
     * Returns the LDAP users whose digest doesn't match the digest of the OneLogin sync user with the same key
     * 
     * @param olSyncUserMap
     *      Map<String, SyncUser> OneLogin users
     * @param ldapUserMap
     *      Map<String, User> LDAP directory users
     * @return
     *      Map<String, User> LDAP users in directory that are also in OneLogin Users but with different digest
     */
    public static final Map<String, User> getCommonUsersWithDifferentDigests( final Map<String, SyncUser> olSyncUserMap, final Map<String, User> ldapUserMap, boolean advancedMode, FieldsConfiguration fieldsConfiguration )
    {
        final Map<String, User> commonUsersWithDifferentDigestsMap = new HashMap<String, User>();

        if ( olSyncUserMap == null || 0 == olSyncUserMap.size() || ldapUserMap == null || 0 == ldapUserMap.size() )
        {
            return commonUsersWithDifferentDigestsMap;
        }

        // Only keys present in both maps are compared, and the result holds the LDAP side's User.
        for ( String externalId : ldapUserMap.keySet() ) {
            //Check at least the external id as this is the key
            User ldapUser = ldapUserMap.get(externalId);
            SyncUser olSyncUser = olSyncUserMap.get(externalId);
            if (olSyncUser != null) {
                // The stored OneLogin digest must have been computed with the same advancedMode
                // and fields configuration, or matching users compare as different. A null stored
                // digest always counts as different.
                String ldapUserDigest = UserUtils.computeMD5Digest(ldapUser, advancedMode, fieldsConfiguration);
                if (!ldapUserDigest.equals(olSyncUser.getDigest())) {
                    commonUsersWithDifferentDigestsMap.put(externalId, ldapUser);
                }
            }
        }

        return commonUsersWithDifferentDigestsMap;
    }

    
    /**
     * Combine OneLogin User data with LDAP User data by merging fields according to their
     * inbound/outbound flag.
     * 
     * @param olUser {@link User} from OneLogin
     * @param ldapUser {@link User} from LDAP
     * 
     * @return merged {@link User}
     */
    public static final User merge( final User olUser,
                                    final User ldapUser,
                                    FieldsConfiguration fieldsConfig ) {
        // With one side null, the other is returned as is, without filtering by the fields
        // configuration.
        if ( olUser == null ) {
            return ldapUser;
        }
        
        if ( ldapUser == null ) {
            return olUser;
        }

        User mergedUser = null;
        User.Builder b = new User.Builder();
        
        // Only configured fields, the external ID and the DN reach the merged user; any other
        // field on either side is dropped.
        List<FieldConfig> fieldConfigList = fieldsConfig.getFieldConfigList();
        for (FieldConfig fieldConfig : fieldConfigList) {
            String fieldName = fieldConfig.getFieldName();
            // Outbound fields come from OneLogin and all others from LDAP. A null on the chosen
            // side leaves the field unset; the other side is not used as a fallback.
            if (fieldConfig.isOutbound()) {
                String fieldValue = olUser.get(fieldName);
                if (fieldValue != null) {
                    b.setField(fieldName, fieldValue);
                }
            }
            else {
                String fieldValue = ldapUser.get(fieldName);
                if (fieldValue != null) {
                    b.setField(fieldName, fieldValue);
                }
            }
        }
        
        // Overwrite the merged User Options and Attributes with the Unique ID from the correct directory source
        String externalId = ldapUser.get(User.StaticField.EXTERNAL_ID);
        // The LDAP external ID wins even when that field is configured as outbound; OneLogin's is
        // used only when LDAP has none.
        if ( externalId != null ) {
            b.setField(User.StaticField.EXTERNAL_ID, externalId);
        }
        else {
            externalId = olUser.get(User.StaticField.EXTERNAL_ID);
            if (externalId != null) {
               b.setField(User.StaticField.EXTERNAL_ID, externalId);
            }
        }
        
        // The entry to modify is the LDAP user's, so its DN is handed on as well.
        b.setField(User.StaticField.DN, ldapUser.get(User.StaticField.DN));

        mergedUser = b.build();
        return mergedUser;
    }
}
