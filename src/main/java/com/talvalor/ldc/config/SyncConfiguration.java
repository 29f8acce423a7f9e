/*
 * Immutable value holding two optional sync switches, provisioning and deletion, together with a
 * FieldsConfiguration. Because the constructor is private, instances are made only through the
 * nested Builder. Any field may be null, meaning unset, and equals, hashCode and toString all
 * treat null as a value of its own.
 */
package com.talvalor.ldc.config;

public class SyncConfiguration {
    private final Boolean provisioningEnabled;
    private final Boolean deletionEnabled;
    private final FieldsConfiguration fieldsConfiguration;

    private SyncConfiguration(Boolean provisioningEnabled, Boolean deletionEnabled,
            FieldsConfiguration fieldsConfiguration) {
        this.provisioningEnabled = provisioningEnabled;
        this.deletionEnabled = deletionEnabled;
        this.fieldsConfiguration = fieldsConfiguration;
    }

    /**
     * Returns the boxed value, which is null when the builder never set it, so unboxing it
     * straight into a boolean would throw.
     */
    public Boolean isProvisioningEnabled() {
        return this.provisioningEnabled;
    }

    public Boolean isDeletionEnabled() {
        return this.deletionEnabled;
    }

    public FieldsConfiguration getFieldsConfiguration() {
        return this.fieldsConfiguration;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are mixed in the order deletion, fields, provisioning, with multiplier 31 and
        // null counting as 0. With every field null: 1 becomes 31, then 961, then 29791.
        result = prime * result + ((deletionEnabled == null) ? 0 : deletionEnabled.hashCode());
        result = prime * result + ((fieldsConfiguration == null) ? 0 : fieldsConfiguration.hashCode());
        result = prime * result + ((provisioningEnabled == null) ? 0 : provisioningEnabled.hashCode());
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
        if (!(obj instanceof SyncConfiguration)) {
            return false;
        }
        // Fields are compared in pairs, with null equal only to null, which matches what hashCode
        // uses.
        SyncConfiguration other = (SyncConfiguration) obj;
        if (deletionEnabled == null) {
            if (other.deletionEnabled != null) {
                return false;
            }
        } else if (!deletionEnabled.equals(other.deletionEnabled)) {
            return false;
        }
        if (fieldsConfiguration == null) {
            if (other.fieldsConfiguration != null) {
                return false;
            }
        } else if (!fieldsConfiguration.equals(other.fieldsConfiguration)) {
            return false;
        }
        if (provisioningEnabled == null) {
            if (other.provisioningEnabled != null) {
                return false;
            }
        } else if (!provisioningEnabled.equals(other.provisioningEnabled)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Output begins with a newline and puts each field on its own line; a null field prints as
        // null.
        builder.append("\n provisioningEnabled=");
        builder.append(this.provisioningEnabled);
        builder.append("\n deletionEnabled=");
        builder.append(this.deletionEnabled);
        builder.append("\n fieldsConfiguration:");
        builder.append(this.fieldsConfiguration);
        return builder.toString();
    }

    public static final class Builder {
        /**
         * All fields start as null, so calling build with no setters yields a SyncConfiguration
         * whose fields are all null.
         */
        private Boolean provisioningEnabled = null;
        private Boolean deletionEnabled = null;
        private FieldsConfiguration fieldsConfiguration = null;

        public Builder setProvisioningEnabled(Boolean provisioningEnabled) {
            this.provisioningEnabled = provisioningEnabled;
            return this;
        }

        public Builder setDeletionEnabled(Boolean deletionEnabled) {
            this.deletionEnabled = deletionEnabled;
            return this;
        }

        public Builder setFieldsConfiguration(FieldsConfiguration fieldsConfiguration) {
            this.fieldsConfiguration = fieldsConfiguration;
            return this;
        }

        /**
         * Each call makes a new instance, so the builder can be reused and later setter calls do
         * not change instances already built.
         */
        public SyncConfiguration build() {
            return new SyncConfiguration(this.provisioningEnabled, this.deletionEnabled, this.fieldsConfiguration);
        }

    }
}
