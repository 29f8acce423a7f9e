/*
 * Checks the two configuration objects and derives the LDAP client's connection pool settings from
 * them. The constructor rejects null inputs, builds the pool config once, and caches the base DN,
 * UUID attribute name and selected OU list. The other getters read through to the on-premises
 * configuration on every call. Pool settings pair server hosts with ports, choose single or
 * failover mode, resolve SSL, and copy timeouts, pool sizes and credentials.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.LdapConfiguration;
import com.talvalor.ldc.config.OnPremLdapConfiguration;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Configuration bean for the the ldap client.
 *
 */
public class UnboundIdLdapClientConfig {

    /**
     * Kept for the pass-through getters, so each of them returns what the on-premises
     * configuration gives at the time of the call.
     */
    private OnPremLdapConfiguration onPremLdapConfig;
    private LdapConfiguration ldapConfig;
    private boolean advancedMode;

    /**
     * Built once in the constructor; baseDN below is taken from it rather than read again from
     * ldapConfig.
     */
    private final UnboundIdLdapConnectionPoolConfig poolConfig;
    private final String baseDN;
    private final String uuidAttribute;
    private final List<String> selectedOUList;

    /**
     * Constructor.
     *
     * @param onPremLdapConfiguration Ldap and Ad configuration values
     * @param ldapConfiguration Connection configuration
     * @param advancedMode advanced mode flag
     */
    public UnboundIdLdapClientConfig(final OnPremLdapConfiguration onPremLdapConfiguration,
                                     final LdapConfiguration ldapConfiguration,
                                     final boolean advancedMode) throws ConfigurationException {

        // Checked before loadPoolConfig dereferences either object, so bad input fails with
        // ConfigurationException.
        if (onPremLdapConfiguration == null) {
            throw new ConfigurationException("null OnPremLdapConfiguration");
        }

        if (ldapConfiguration == null) {
            throw new ConfigurationException("null LdapConfiguration");
        }

        this.onPremLdapConfig = onPremLdapConfiguration;
        this.ldapConfig = ldapConfiguration;
        this.advancedMode = advancedMode;

        poolConfig = loadPoolConfig(onPremLdapConfiguration, ldapConfiguration);
        // Must follow loadPoolConfig because it reads from the built pool config.
        baseDN = poolConfig.getBaseDN();
        uuidAttribute = ldapConfig.getUuidAttribute();
        selectedOUList = ldapConfig.getSelectedOUList();
    }

    public UnboundIdLdapConnectionPoolConfig getPoolConfig() {
        return poolConfig;
    }

    public String getBaseDN() {
        return baseDN;
    }

    public String getUuidAttributeName() {
        return uuidAttribute;
    }

    public List<String> getSelectedOUList() {
        return selectedOUList;
    }

    public String getOusSearchFilter() {
        return onPremLdapConfig.getOusSearchFilter();
    }

    public String[] getUserCreateObjectClasses() {
        return onPremLdapConfig.getUserCreateObjectClasses();
    }

    public String[] getUserSearchObjectClasses() {
        return onPremLdapConfig.getUserSearchObjectClasses();
    }

    public String getUserSearchFilter() {
        return onPremLdapConfig.getUserSearchFilter();
    }

    public String getUserPasswordHashAlgorithm() {
        return onPremLdapConfig.getUserPasswordHashAlgorithm();
    }

    public boolean isUserPasswordModifyRfc3062Enabled() {
        return onPremLdapConfig.isUserPasswordModifyRfc3062Enabled();
    }

    public boolean isAdvancedMode() {
        return advancedMode;
    }

    public boolean isPagingEnabled() {
        return onPremLdapConfig.isPagingEnabled();
    }
    public int getPageSize() {
        return onPremLdapConfig.getPageSize();
    }

     public Properties getGroupProperties() {
        return onPremLdapConfig.getGroupProperties();
    }

    public String getLdapExtraAttributes() {
        return onPremLdapConfig.getLdapExtraAttributes();
    }

    private UnboundIdLdapConnectionPoolConfig loadPoolConfig(final OnPremLdapConfiguration onPremConfig,
                                                             final LdapConfiguration ldapConfig)
    throws ConfigurationException {

        UnboundIdLdapConnectionPoolConfig.Builder b = new UnboundIdLdapConnectionPoolConfig.Builder();

        // load hosts AND ports of primary/backup nodes
        Iterator<Integer> ports = Arrays.asList(ldapConfig.getLdapServerPorts()).iterator();
        // Holds the last port seen, so hosts beyond the end of the port list reuse it. For hosts
        // [a, b, c] and ports [389, 636] the pairs are a:389, b:636, c:636; with no ports every
        // host gets null.
        Integer port = null;
        for (String host : ldapConfig.getLdapServerHosts()) {
            if (ports.hasNext()) {
                port = ports.next();
            }
            b.addHostAndPort(host, port);
        }

        // if we have multiple servers use failover. otherwise single server
        UnboundIdLdapConnectionPoolConfig.ServerSetType serverSetType = UnboundIdLdapConnectionPoolConfig.ServerSetType.SINGLE;
        // Two or more hosts switch to FAILOVER; one host, or none, keeps SINGLE.
        if (ldapConfig.getLdapServerHosts().length > 1) {
            serverSetType = UnboundIdLdapConnectionPoolConfig.ServerSetType.FAILOVER;
        }

        String baseDN = ldapConfig.getBaseDn();

        // ssl config. Use OnPrem LdapSSL if it is configured or use Std Ldc LdapConfiguration
        boolean useLdapSSL = Boolean.TRUE.equals(ldapConfig.isLdapSslEnabled());
        // The connection config's SSL flag counts only when exactly TRUE, so a null flag means
        // off. An explicitly configured on-premises SSL setting overrides it either way.
        if (onPremConfig.useSSLConfigured()) {
            useLdapSSL = onPremConfig.useSSL();
        }

        // The pool name is applied last through build. Hosts, the SSL default, bind credentials
        // and base DN come from the connection config; all other settings come from the
        // on-premises config.
        return b.ssl(useLdapSSL)
                .serverSetType(serverSetType)
                .bindDN(ldapConfig.getBindDn()).bindPassword(ldapConfig.getPassword())
                .baseDN(baseDN)
                .connectionTimeout(onPremConfig.getConnectionTimeout())
                .responseTimeout(onPremConfig.getResponseTimeout())
                .initialConnections(onPremConfig.getInitialConnections())
                .maxConnnections(onPremConfig.getMaxConnections())
                .verbose(onPremConfig.isVerbose())
                .build(onPremConfig.getPoolName());
    }

}
