/*
 * Compares two configurations and records which parts changed, as six flags. create rejects null
 * inputs, then checks the LDAP and sync sections as a whole. Finer checks run only inside a
 * section that changed: the fields configuration under sync, and the selected OU list, excluded OU
 * list and capabilities map under LDAP. The result cannot change after creation and is read
 * through getters; Configuration.getConfigurationChangeStatus passes itself as the current side.
 */
package com.talvalor.ldc.config;

import java.util.Objects;

import org.apache.commons.collections.ListUtils;

/**
 * Object which define the difference between two configurations.
 * Allow to have a more granular information on the difference
 *
 */
public class ConfigurationDiff {

    /**
     * The flags are boxed, but each instance comes only from create, which passes primitives, so
     * no flag is ever null.
     */
    private final Boolean isFieldConfigurationDifferent;
    private final Boolean isLdapConfigurationDifferent;
    private final Boolean isSyncConfigurationDifferent;

    private final Boolean isOusListDifferent;
    private final Boolean isOusExcludedListDifferent;

    private final Boolean isCapabilitiesMapDifferent;

    private ConfigurationDiff(Boolean isFieldConfigurationDifferent,
            Boolean isLdapConfigurationDifferent,
            Boolean isSyncConfigurationDifferent,
            Boolean isOusListDifferent,
            Boolean isOusExcludedListDifferent,
            Boolean isCapabilitiesMapDifferent) {
        this.isFieldConfigurationDifferent = isFieldConfigurationDifferent;
        this.isLdapConfigurationDifferent = isLdapConfigurationDifferent;
        this.isSyncConfigurationDifferent = isSyncConfigurationDifferent;
        this.isOusListDifferent = isOusListDifferent;
        this.isOusExcludedListDifferent = isOusExcludedListDifferent;
        this.isCapabilitiesMapDifferent = isCapabilitiesMapDifferent;
    }

    /**
     * Throws ConfigurationException when either configuration is null; a null LDAP or sync section
     * inside a configuration is allowed and counts as a change only if the other side differs.
     */
    public static ConfigurationDiff create(Configuration currentConfiguration, Configuration newConfiguration) throws ConfigurationException {
        if (currentConfiguration == null) {
            throw new ConfigurationException("null currentConfiguration object");
        }
        if (newConfiguration == null) {
            throw new ConfigurationException("null newConfiguration object");
        }
        // The two section-level results gate the finer comparisons below, so they are computed
        // first.
        boolean isLdapConfigDiff = compareLdapConfiguration(currentConfiguration.getLdapConfiguration(),
                                                            newConfiguration.getLdapConfiguration());

        boolean isSyncConfigDiff = compareSyncConfiguration(currentConfiguration.getSyncConfiguration(),
                                                            newConfiguration.getSyncConfiguration());

        // The finer flags stay false when their section is unchanged, and the extra comparison is
        // skipped.
        boolean isFieldMappingConfigDiff = false;

        boolean isOusListDiff = false;
        boolean isOusExcludedListDiff = false;

        boolean isCapabilitiesMapDiff = false;

        SyncConfiguration currentSync = currentConfiguration.getSyncConfiguration();
        SyncConfiguration newSync = newConfiguration.getSyncConfiguration();
        LdapConfiguration currentLdap = currentConfiguration.getLdapConfiguration();
        LdapConfiguration newLdap = newConfiguration.getLdapConfiguration();

        // Here one sync side may be null, so null is passed in its place. For example, a null
        // current sync against a new sync with a null fields configuration gives sync different
        // but fields not different.
        if (isSyncConfigDiff) {
            isFieldMappingConfigDiff = compareFieldsConfiguration(currentSync == null ? null : currentSync.getFieldsConfiguration(),
                                                                  newSync == null ? null : newSync.getFieldsConfiguration());
        }
        if (isLdapConfigDiff) {
            // ListUtils.isEqualList treats two nulls as equal and one null as different; otherwise
            // it compares elements in order, so a reordered OU list counts as a change.
            isOusListDiff = !ListUtils.isEqualList(currentLdap == null ? null : currentLdap.getSelectedOUList(),
                                                   newLdap == null ? null : newLdap.getSelectedOUList());
        }

        if (isLdapConfigDiff) {
            isOusExcludedListDiff = !ListUtils.isEqualList(currentLdap == null ? null : currentLdap.getExcludedOUList(),
                                                           newLdap == null ? null : newLdap.getExcludedOUList());
        }

        if (isLdapConfigDiff) {
            // Objects.equals copes with a null on either side, so a capabilities map that is null
            // on both sides is not a change.
            isCapabilitiesMapDiff = !Objects.equals(currentLdap == null ? null : currentLdap.getDirectoryCapabilities(),
                                                    newLdap == null ? null : newLdap.getDirectoryCapabilities());
        }
        return new ConfigurationDiff(isFieldMappingConfigDiff,
                                     isLdapConfigDiff,
                                     isSyncConfigDiff,
                                     isOusListDiff,
                                     isOusExcludedListDiff,
                                     isCapabilitiesMapDiff);
    }

    public Boolean isFieldConfigurationDifferent() {
        return isFieldConfigurationDifferent;
    }

    public Boolean isLdapConfigurationDifferent() {
        return isLdapConfigurationDifferent;

    }

    public Boolean isSyncConfigurationDifferent() {
        return isSyncConfigurationDifferent;
    }

    public Boolean isOusListDifferent() {
        return isOusListDifferent;
    }

    public Boolean isOusExcludedListDifferent() {
        return isOusExcludedListDifferent;
    }

    public Boolean isCapabilitiesMapDifferent() {
        return isCapabilitiesMapDifferent;
    }

    /**
     * Returns false when both are null, true when exactly one is null, and otherwise the negation
     * of equals.
     */
    private static boolean compareLdapConfiguration(LdapConfiguration currentConfig, LdapConfiguration newConfig) {
        if (currentConfig == null) {
            if (newConfig != null) {
                return true;
            } else {
                return false;
            }
        }
        if (newConfig == null) {
            return true;
        }
        return !currentConfig.equals(newConfig);
    }

    /**
     * Same null rules as the LDAP comparison, applied to the sync sections.
     */
    private static boolean compareSyncConfiguration(SyncConfiguration currentConfig, SyncConfiguration newConfig) {
        if (currentConfig == null) {
            if (newConfig != null) {
                return true;
            } else {
                return false;
            }
        }
        if (newConfig == null) {
            return true;
        }
        return !currentConfig.equals(newConfig);
    }
    /**
     * Same null rules again; reached only when the sync sections already differ.
     */
    private static boolean compareFieldsConfiguration(FieldsConfiguration currentConfig, FieldsConfiguration newConfig) {
        if (currentConfig == null) {
            if (newConfig != null) {
                return true;
            } else {
                return false;
            }
        }
        if (newConfig == null) {
            return true;
        }
        return !currentConfig.equals(newConfig);
    }

}
