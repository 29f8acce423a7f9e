package com.talvalor.ldc.config;

/**
 * Configuration of the application.
 * Aggregate the LDAP configuration, the api configuration,
 * and sync configuration
 *
 */
public final class Configuration {
    /**
     * LDAP configuration object.
     */
    private final LdapConfiguration ldapConfiguration;
    /**
     * API configuration object.
     */
    private final ApiConfiguration apiConfiguration;
    /**
     * Sync configuration object.
     */
    private final SyncConfiguration syncConfiguration;
    /**
     * Is the connector acting as a primary instance.
     */
    private Boolean isPrimary;

    /**
     * Is the connector running in advanced mode.
     */
    private Boolean isAdvancedMode;

    /**
     * Role of the directory.
     */
    private DirectoryRole directoryRole;

    /**
     * The assigned connector id.
     */
    private final String connectorId;

    /**
     * Create a configuration object with the following parameters.
     * Do not use this constructor, but a builder, see
     * {@link com.talvalor.ldc.config.Configuration.Builder}
     * @param ldapConfig the LDAP configuration element.
     * @param apiConfig the API configuration element.
     * @param syncConfig the sync configuration element.
     * @param isPrimary true if the application is acting as primary node.
     * @param isAdvancedMode is the application running as advanced mode.
     * @param directoryRole the role of the deployed instance.
     * @param connectorId the assigned connector ID for the directory service.
     */
    private Configuration(LdapConfiguration ldapConfig,
            ApiConfiguration apiConfig, SyncConfiguration syncConfig, Boolean isPrimary,
            Boolean isAdvancedMode, DirectoryRole directoryRole, String connectorId) {
        // Stores the references as given. The nested configurations are shared with the builder's
        // values.
        this.ldapConfiguration = ldapConfig;
        this.apiConfiguration = apiConfig;
        this.syncConfiguration = syncConfig;
        this.isPrimary = isPrimary;
        this.isAdvancedMode = isAdvancedMode;
        this.directoryRole = directoryRole;
        this.connectorId = connectorId;
    }

    /**
     * @return the LDAP configuration
     */
    public LdapConfiguration getLdapConfiguration() {
        return ldapConfiguration;
    }

    /**
     * @return the API configuration
     */
    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    /**
     * @return the sync configuration
     */
    public SyncConfiguration getSyncConfiguration() {
        return syncConfiguration;
    }

    /**
     * @return true if primary instance
     */
    public Boolean isPrimary() {
        // Returns a Boolean that can be null when it was never set. Unboxing a null into a boolean
        // throws NullPointerException.
        return isPrimary;
    }

    public Boolean isAdvancedMode() {
        return isAdvancedMode;
    }

    /**
     * Get the directory role
     *
     * @return the directoryRole
     */
    public DirectoryRole getDirectoryRole() {
        return directoryRole;
    }

    /**
     * @return the connectorId
     */
    public String getConnectorId() {
        return connectorId;
    }


    /**
     * This object is the current configuration and the argument is the new one. A null argument
     * throws ConfigurationException.
     */
    public ConfigurationDiff getConfigurationChangeStatus(Configuration otherConfiguration) throws ConfigurationException {
        return ConfigurationDiff.create(this, otherConfiguration);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers the same seven fields that equals compares, so equal configurations give the same
        // hash.
        result = prime * result
                + ((apiConfiguration == null) ? 0 : apiConfiguration.hashCode());
        result = prime * result
                + ((isPrimary == null) ? 0 : isPrimary.hashCode());
        result = prime
                * result
                + ((ldapConfiguration == null) ? 0 : ldapConfiguration.hashCode());
        result = prime
                * result
                + ((syncConfiguration == null) ? 0 : syncConfiguration.hashCode());
        result = prime
                * result
                + ((isAdvancedMode == null) ? 0 : isAdvancedMode.hashCode());
        result = prime * result
                + ((directoryRole == null) ? 0 : directoryRole.hashCode());
        result = prime * result
                + ((connectorId == null) ? 0 : connectorId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Configuration)) {
            return false;
        }
        final Configuration other = (Configuration) obj;
        if (apiConfiguration == null) {
            if (other.apiConfiguration != null) {
                return false;
            }
        } else if (!apiConfiguration.equals(other.apiConfiguration)) {
            return false;
        }
        if (isPrimary == null) {
            if (other.isPrimary != null) {
                return false;
            }
        } else if (!isPrimary.equals(other.isPrimary)) {
            return false;
        }
        if (ldapConfiguration == null) {
            if (other.ldapConfiguration != null) {
                return false;
            }
        } else if (!ldapConfiguration.equals(other.ldapConfiguration)) {
            return false;
        }
        if (syncConfiguration == null) {
            if (other.syncConfiguration != null) {
                return false;
            }
        } else if (!syncConfiguration.equals(other.syncConfiguration)) {
            return false;
        }
        if (isAdvancedMode == null) {
            if (other.isAdvancedMode != null) {
                return false;
            }
        } else if (!isAdvancedMode.equals(other.isAdvancedMode)) {
            return false;
        }
        if (directoryRole == null) {
            if (other.directoryRole != null) {
                return false;
            }
        } else if (!directoryRole.equals(other.directoryRole)) {
            return false;
        }
        if (connectorId == null) {
            if (other.connectorId != null) {
                return false;
            }
        } else if (!connectorId.equals(other.connectorId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("isPrimary=");
        builder.append(isPrimary);
        builder.append(ldapConfiguration.toString());
        // ApiConfiguration's text starts each entry with a newline, so it is appended with no
        // separator.
        builder.append(apiConfiguration.toString());
        builder.append(syncConfiguration.toString() + System.lineSeparator());
        builder.append("advanced_mode=" + isAdvancedMode + System.lineSeparator());
        builder.append("directory_role=" + directoryRole + System.lineSeparator());
        builder.append("connectorId=" + connectorId + System.lineSeparator());
        return builder.toString();
    }

    /**
     * Builder tool for Configuration object. This permit to reduce the number
     * of public constructor
     * but working with immutable object.
     */
    public static final class Builder {
        private LdapConfiguration ldapConfiguration;
        private ApiConfiguration apiConfiguration;
        private SyncConfiguration syncConfiguration;
        private Boolean isPrimary;
        private Boolean isAdvancedMode;
        private DirectoryRole directoryRole;
        private String connectorId;

        /**
         * Create an empty builder.
         */
        public Builder() {
            // Every field starts as null. Anything not set before build stays null in the result.
            ldapConfiguration = null;
            apiConfiguration = null;
            syncConfiguration = null;
            isPrimary = null;
            isAdvancedMode = null;
            directoryRole = null;
            connectorId= null;
        }

        /**
         * Create a builder, preinitialized with data of the provided
         * configuration.
         * @param configuration the configuration object.
         */
        public Builder(Configuration configuration) {
            // Copies the field references. Nested configuration objects are shared with the
            // source, not duplicated.
            this.ldapConfiguration = configuration.ldapConfiguration;
            this.apiConfiguration = configuration.apiConfiguration;
            this.syncConfiguration = configuration.syncConfiguration;
            this.isPrimary = configuration.isPrimary;
            this.isAdvancedMode = configuration.isAdvancedMode;
            this.directoryRole = configuration.directoryRole;
            this.connectorId = configuration.connectorId;
        }

        /**
         *
         * @param ldapConfiguration
         * @return this instance
         */
        public Builder setLdapConfiguration(LdapConfiguration ldapConfiguration) {
            this.ldapConfiguration = ldapConfiguration;
            return this;
        }

        /**
         *
         * @param apiConfiguration
         * @return this instance
         */
        public Builder setApiConfiguration(ApiConfiguration apiConfiguration) {
            this.apiConfiguration = apiConfiguration;
            return this;
        }

        /**
         *
         * @param syncConfiguration
         * @return this instance
         */
        public Builder setSyncConfiguration(SyncConfiguration syncConfiguration) {
            this.syncConfiguration = syncConfiguration;
            return this;
        }

        /**
         *
         * @param isPrimary
         * @return this instance
         */
        public Builder setIsPrimary(Boolean isPrimary) {
            this.isPrimary = isPrimary;
            return this;
        }

        /**
         *
         * @param bindDn
         * @return this instance
         */
        public Builder setLdapBindDn(String bindDn) {
            // Builds a new LdapConfiguration from the current one with only the bind DN changed.
            // Call setLdapConfiguration first, because a later setLdapConfiguration replaces the
            // whole object and drops this bind DN.
            final LdapConfiguration.Builder ldapBuilder = new LdapConfiguration.Builder(ldapConfiguration);
            ldapBuilder.setBindDn(bindDn);
            ldapConfiguration = ldapBuilder.build();
            return this;
        }

        /**
         *
         * @param bindPassword
         * @return this instance
         */
        public Builder setLdapBindPassword(String bindPassword) {
            // Same rule as setLdapBindDn: this replaces ldapConfiguration, so it must come after
            // any setLdapConfiguration call.
            final LdapConfiguration.Builder ldapBuilder = new LdapConfiguration.Builder(ldapConfiguration);
            ldapBuilder.setPassword(bindPassword);
            ldapConfiguration = ldapBuilder.build();
            return this;
        }

        /**
         * @param isAdvancedMode
         * @return this instance
         */
        public Builder setIsAdvancedMode(Boolean isAdvancedMode) {
            this.isAdvancedMode = isAdvancedMode;
            return this;
        }

        /**
         * @param directoryRole the directoryRole to set
         * @return this instance
         */
        public Builder setDirectoryRole(DirectoryRole directoryRole) {
            this.directoryRole = directoryRole;
            return this;
        }

        /**
         * @param connectorId the connectorId to set; the literal "null" is treated as null
         * @return this instance
         */
        public Builder setConnectorId(String connectorId) {
            // The match is case sensitive. For example, "null" becomes null and compares equal to
            // an unset id, but "NULL" is kept as given.
            this.connectorId = (connectorId != null && connectorId.equals("null")) ?
                    null : connectorId;
            return this;
        }


        /**
         * Generate a configuration instance with the provided data.
         * @return the configuration object.
         */
        public Configuration build() {
            // No field is checked. Flags left unset make isPrimary and isAdvancedMode return null,
            // not false.
            return new Configuration(ldapConfiguration, apiConfiguration, syncConfiguration, isPrimary, isAdvancedMode, directoryRole, connectorId);
        }

    }



}
