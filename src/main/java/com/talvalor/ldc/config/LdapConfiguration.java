/*
 * Holds the settings for an LDAP directory: server hosts and ports, bind DN and password, base DN,
 * SSL flag, UUID attribute, selected and excluded OUs, and directory capability flags. The nested
 * Builder gathers values through chained setters. Its build() hands them to the private
 * constructor along with unmodifiable views of the OU lists and capability map. isValid checks the
 * required settings on its first call and keeps both the result and the messages. getInvalidList
 * runs that check itself, so it can be called on its own. Builder(LdapConfiguration) starts a new
 * builder from an existing configuration so a changed copy can be made.
 */
package com.talvalor.ldc.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LdapConfiguration {
    /**
     * Hosts and ports are kept as separate arrays that are set independently.
     * getLdapServerMainHost reads only the first host.
     */
    private final String[] ldapServerHosts;
    private final Integer[] ldapServerPorts;
    private final String bindDn;
    private final String email;
    private final String password;
    private final String baseDn;
    private final Boolean ldapSslEnabled;
    private final String uuidAttribute;
    private final List<String> selectedOUList;
    private final List<String> excludedOUList;
    private final Map<DirectoryCapabilities, Boolean> directoryCapabilities;

    /**
     * These three fields are filled by the first isValid call and reused after that, guarded by
     * isValidated. The settings they describe are final, so the kept result stays accurate for the
     * life of the object.
     */
    private boolean complete = false;
    private boolean isValidated = false;
    private List<String> invalidList = null;

    private LdapConfiguration(
            String[] ldapServerHosts, Integer[] ldapServerPorts, String bindDn, String email, String password, String baseDn, Boolean ldapSslEnabled,
            String uuidAttribute, List<String> selectedOUList, List<String> excludedOUList, Map<DirectoryCapabilities, Boolean> directoryCapabilities
    ) {
        this.ldapServerHosts = ldapServerHosts;
        this.ldapServerPorts = ldapServerPorts;
        this.bindDn = bindDn;
        this.email = email;
        this.password = password;
        this.baseDn = baseDn;
        this.ldapSslEnabled = ldapSslEnabled;
        this.uuidAttribute = uuidAttribute;
        this.selectedOUList = selectedOUList;
        this.excludedOUList = excludedOUList;
        this.directoryCapabilities = directoryCapabilities;
    }

    /**
     * Every check runs even after one fails, adding one message per problem, so getInvalidList can
     * report all faults at once. Email, the SSL flag, the OU lists and the capabilities are not
     * checked here.
     */
    public boolean isValid() {
        if (isValidated) {
            return complete;
        }

        boolean localValidation = true;
        List<String> localList = new ArrayList<String>();

        if (null == ldapServerHosts || ldapServerHosts.length == 0) {
            localValidation = false;
            localList.add("LDAP Server Host is empty");
        }

        if (null == ldapServerPorts || ldapServerPorts.length == 0) {
            localValidation = false;
            localList.add("LDAP Server Port is missing");
        } else {
            // Each element is tested, so one bad port among several still fails and adds its own
            // message. For example, {389, 0, null} yields two messages, "invalid: 0" and "invalid:
            // null". The null test comes first because unboxing a null Integer for the comparison
            // would throw.
            for (Integer port : ldapServerPorts) {
                // A null element, 0, negative values and values above 65535 all fail.
                if (port == null || port < 1 || port > 65535) {
                    localValidation = false;
                    localList.add("LDAP Server Port is invalid: " + port);
                }
            }
        }

        // The commons-lang3 isEmpty treats both null and "" as missing. A string of spaces counts
        // as present.
        if (StringUtils.isEmpty(bindDn)) {
            localValidation = false;
            localList.add("LDAP Server Bind DN is missing");
        }

        if (StringUtils.isEmpty(password)) {
            localValidation = false;
            localList.add("LDAP Server Bind DN password is missing");
        }

        if (StringUtils.isEmpty(baseDn)) {
            localValidation = false;
            localList.add("LDAP Server Base DN is missing");
        }

        if (StringUtils.isEmpty(uuidAttribute)) {
            localValidation = false;
            localList.add("UUID Attribute is missing");
        }

        // The flag is set only after every check has run, so a later call never returns a partial
        // result.
        isValidated = true;
        complete = localValidation;
        invalidList = Collections.unmodifiableList(localList);
        return complete;
    }

    public List<String> getInvalidList() {
        // Running isValid first guarantees invalidList has been assigned, so this never returns
        // null. A valid configuration gives an empty, unmodifiable list.
        isValid();
        return invalidList;
    }

    public String[] getLdapServerHosts() {
        return ldapServerHosts;
    }

    /**
     * Returns the first configured LDAP server host.
     *
     * @return The main LDAP Server host, or an empty string if none is set
     */
    public String getLdapServerMainHost() {
        if (null != ldapServerHosts && ldapServerHosts.length > 0) {
            return ldapServerHosts[0];
        }
        return "";
    }

    public Integer[] getLdapServerPorts() {
        return ldapServerPorts;
    }

    public String getBindDn() {
        return bindDn;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getBaseDn() {
        return baseDn;
    }

    /**
     * Returns a Boolean rather than a boolean, so it is null when the builder never set the flag.
     */
    public Boolean isLdapSslEnabled() {
        return ldapSslEnabled;
    }

    public String getUuidAttribute() {
        return uuidAttribute;
    }

    public List<String> getSelectedOUList() {
        return selectedOUList;
    }

    public List<String> getExcludedOUList() {
        return excludedOUList;
    }

    public Map<DirectoryCapabilities, Boolean> getDirectoryCapabilities() {
        return directoryCapabilities;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((baseDn == null) ? 0 : baseDn.hashCode());
        result = prime * result + ((bindDn == null) ? 0 : bindDn.hashCode());
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((ldapServerHosts == null) ? 0 : Arrays.hashCode(ldapServerHosts));
        result = prime * result + ((ldapServerPorts == null) ? 0 : Arrays.hashCode(ldapServerPorts));
        result = prime * result + ((ldapSslEnabled == null) ? 0 : ldapSslEnabled.hashCode());
        result = prime * result + ((selectedOUList == null) ? 0 : selectedOUList.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((uuidAttribute == null) ? 0 : uuidAttribute.hashCode());
        result = prime * result + ((directoryCapabilities == null) ? 0 : directoryCapabilities.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof LdapConfiguration))
            return false;
        LdapConfiguration other = (LdapConfiguration) obj;
        if (baseDn == null) {
            if (other.baseDn != null)
                return false;
        } else if (!baseDn.equals(other.baseDn))
            return false;
        if (bindDn == null) {
            if (other.bindDn != null)
                return false;
        } else if (!bindDn.equals(other.bindDn))
            return false;
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;
        if (ldapServerHosts == null) {
            if (other.ldapServerHosts != null)
                return false;
        } else {
            if (!Arrays.equals(ldapServerHosts, other.ldapServerHosts)) {
                return false;
            }
        }
        if (ldapServerPorts == null) {
            if (other.ldapServerPorts != null)
                return false;
        } else {
            if (!Arrays.equals(ldapServerPorts, other.ldapServerPorts)) {
                return false;
            }
        }
        if (ldapSslEnabled == null) {
            if (other.ldapSslEnabled != null)
                return false;
        } else if (!ldapSslEnabled.equals(other.ldapSslEnabled))
            return false;
        if (selectedOUList == null) {
            if (other.selectedOUList != null)
                return false;
        } else if (!selectedOUList.equals(other.selectedOUList))
            return false;
        if (excludedOUList == null) {
            if (other.excludedOUList != null)
                return false;
        } else if (!excludedOUList.equals(other.excludedOUList))
            return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        if (uuidAttribute == null) {
            if (other.uuidAttribute != null)
                return false;
        } else if (!uuidAttribute.equals(other.uuidAttribute))
            return false;
        if (directoryCapabilities == null) {
            if (other.directoryCapabilities != null)
                return false;
        } else if (!directoryCapabilities.equals(other.directoryCapabilities))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n ldapServerHost=");
        builder.append(this.ldapServerHosts == null ? "null" : String.join(",", this.ldapServerHosts));
        builder.append("\n ldapServerPort=");
        // The brackets from Arrays.toString are stripped. For example, ports {389, 636} print as
        // "389, 636", and a null array prints as "null".
        builder.append(Arrays.toString(this.ldapServerPorts).replaceAll("\\[|\\]", ""));
        builder.append("\n bindDn=");
        builder.append(this.bindDn);
        builder.append("\n email");
        builder.append(this.email);
        builder.append("\n password=");
        // The regex matches the whole password and replaces it with four asterisks, so its length
        // is not shown. An empty password stays empty because ".+" needs at least one character,
        // and a null one prints "null".
        String maskedPassword = this.password == null ? null : this.password.replaceAll(".+", "****");
        builder.append(maskedPassword);
        builder.append("\n baseDn=");
        builder.append(this.baseDn);
        builder.append("\n ldapSslEnabled=");
        builder.append(this.ldapSslEnabled);
        builder.append("\n uuidAttribute=");
        builder.append(this.uuidAttribute);
        builder.append("\n ous=");
        // The OU lists and the capability map are not null-checked here because Builder.build, the
        // only caller of the private constructor, always passes non-null views.
        builder.append(Arrays.toString(this.selectedOUList.toArray()));
        builder.append("\n ousExcluded=");
        builder.append(Arrays.toString(this.excludedOUList.toArray()));
        builder.append("\n capabilities=");
        builder.append(Arrays.toString(this.directoryCapabilities.entrySet().toArray()));
        return builder.toString();
    }

    public static final class Builder {
        private String[] ldapServerHosts;
        private Integer[] ldapServerPorts;
        private String bindDn;
        private String email;
        private String password;
        private String baseDn;
        private Boolean ldapSslEnabled;
        private String uuidAttribute;
        private List<String> ous;
        private List<String> ousExcluded;
        private Map<DirectoryCapabilities, Boolean> directoryCapabilities;

        /**
         * Starts with empty OU lists and an empty capability map, and everything else null. A
         * build() with no setters therefore fails isValid with six messages: host, port, bind DN,
         * password, base DN and UUID attribute.
         */
        public Builder() {
            this.ous = new ArrayList<>();
            this.ousExcluded = new ArrayList<>();
            this.directoryCapabilities = new HashMap<>();
            this.ldapServerHosts = null;
            this.ldapServerPorts = null;
            this.bindDn = null;
            this.email = null;
            this.password = null;
            this.baseDn = null;
            this.ldapSslEnabled = null;
            this.uuidAttribute = null;
        }

        /**
         * Copies the OU lists and capability map of the source, so addOu, addOuExcluded and
         * addCapability on this builder work without touching the source. A null source gives
         * the same state as the no-argument constructor.
         */
        public Builder(LdapConfiguration ldapConfiguration) {
            this();
            if (null != ldapConfiguration) {
                this.ous = new ArrayList<>(ldapConfiguration.getSelectedOUList());
                this.ousExcluded = new ArrayList<>(ldapConfiguration.getExcludedOUList());
                this.directoryCapabilities = new HashMap<>(ldapConfiguration.getDirectoryCapabilities());
                // The host and port arrays are taken as the same references, not copied. A setter
                // call replaces them here without affecting the source.
                this.ldapServerHosts = ldapConfiguration.getLdapServerHosts();
                this.ldapServerPorts = ldapConfiguration.getLdapServerPorts();
                this.bindDn = ldapConfiguration.getBindDn();
                this.email = ldapConfiguration.getEmail();
                this.password = ldapConfiguration.getPassword();
                this.baseDn = ldapConfiguration.getBaseDn();
                this.ldapSslEnabled = ldapConfiguration.isLdapSslEnabled();
                this.uuidAttribute = ldapConfiguration.getUuidAttribute();
            }
        }

        public Builder setLdapServerHosts(String[] ldapServerHosts) {
            this.ldapServerHosts = ldapServerHosts;
            return this;
        }

        public Builder setLdapServerHost(String ldapServerHost) {
            // Wraps one host in a one-element array, replacing any hosts set before.
            this.ldapServerHosts = new String[]{ldapServerHost};
            return this;
        }

        public Builder setLdapServerPorts(Integer[] ldapServerPorts) {
            this.ldapServerPorts = ldapServerPorts;
            return this;
        }

        public Builder setLdapServerPort(Integer ldapServerPort) {
            // Wraps one port in a one-element array. Passing null gives {null}, which isValid
            // reports as "LDAP Server Port is invalid: null".
            this.ldapServerPorts = new Integer[]{ldapServerPort};
            return this;
        }

        public Builder setBindDn(String bindDn) {
            this.bindDn = bindDn;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setBaseDn(String baseDn) {
            this.baseDn = baseDn;
            return this;
        }

        public Builder setLdapSslEnabled(Boolean ldapSslEnabled) {
            this.ldapSslEnabled = ldapSslEnabled;
            return this;
        }

        public Builder setUuidAttribute(String uuidAttribute) {
            this.uuidAttribute = uuidAttribute;
            return this;
        }

        public Builder addOu(String ou) {
            this.ous.add(ou);
            return this;
        }

        public Builder addOuExcluded(String ou) {
            this.ousExcluded.add(ou);
            return this;
        }

        public Builder addCapability(DirectoryCapabilities capability, boolean isEnabled) {
            // Uses map put, so adding the same capability again replaces its earlier enabled
            // value.
            this.directoryCapabilities.put(capability, isEnabled);
            return this;
        }

        public LdapConfiguration build() {
            // The lists and map are wrapped, not copied. A later addOu, addOuExcluded or
            // addCapability on this same builder shows through a configuration it already built. A
            // new builder made from that configuration starts with its own copies.
            return new LdapConfiguration(
                    this.ldapServerHosts, this.ldapServerPorts, this.bindDn, this.email, this.password, this.baseDn, this.ldapSslEnabled,
                    this.uuidAttribute,
                    Collections.unmodifiableList(this.ous),
                    Collections.unmodifiableList(this.ousExcluded),
                    Collections.unmodifiableMap(this.directoryCapabilities));
        }
    }
}
