/*
 * Fetches the connector's runtime Configuration from the LDC version 2 API through one
 * ConfigurationClient built in the constructor, and sends the directory capabilities to get a
 * Configuration in reply. A started flag gates the data methods: reloadConfiguration,
 * getCurrentConfiguration, setCurrentConfiguration and sendCapabilitiesConfiguration throw
 * ConfigurationServiceException until start has run. On reload, an LDAP admin bind DN or password
 * given in the on-premises configuration replaces the remote value, and the health report's
 * profile is updated from the result. The current configuration is only stored and returned here,
 * and callers decide when to set it.
 */
package com.talvalor.ldc.config;

import com.talvalor.ldc.api.SendCapabilitiesResponse;
import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.util.StringUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Standard implementation of {@link ConfigurationService} which uses
 *  the LDC version 2 API to load config and send the capabilities config.
 */
public class StdConfigurationService implements ConfigurationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(StdConfigurationService.class);

    private Object LOCK = new Object();
    private ConfigurationClient configClient;
    
    private Configuration currentConfig;
    private Configuration newConfig;
    private boolean started;
    private final String onPremBindDn;
    private final String onPremBindPass;

    /**
     * Reads the API URL, token, LDC version, proxy settings and LDAP admin credentials from the
     * on-premises configuration. Only a null onPremConfig itself is checked.
     */
    public StdConfigurationService(OnPremConfiguration onPremConfig) throws ConfigurationException {
        if (onPremConfig == null) {
            throw new ConfigurationException("Invalid null OnPremConfiguration");
        }
        // From Connector configuration, get parameters required for making config client connection.
        OnPremApiConfiguration onPremApiConfig = onPremConfig.getApiConfiguration();
        String apiBaseUrl = onPremApiConfig.getApiBaseUrl();
        String apiToken = onPremApiConfig.getToken();
        String ldcVersion = onPremConfig.getLdcVersion();
        // Kept so reloadConfiguration can override the remote LDAP bind settings. Values that
        // StringUtils.isNotEmpty rejects leave the remote ones in place.
        onPremBindDn = onPremConfig.getLdapConfiguration().getAdminBindDn();
        onPremBindPass = onPremConfig.getLdapConfiguration().getAdminBindPassword();

        // Proxy infos
        boolean proxyEnabled = onPremApiConfig.isProxyEnabled();
        ProxyConfiguration proxyConfiguration = onPremApiConfig.getProxyConfiguration();

        // LDC configuration client
        LdcV2ConfigurationClientConfig configClientConfig = new LdcV2ConfigurationClientConfig(apiBaseUrl, apiToken, ldcVersion, proxyEnabled, proxyConfiguration);
        // This client serves both reloadConfiguration and sendCapabilitiesConfiguration for the
        // life of the service.
        this.configClient = new LdcV2ConfigurationClient(configClientConfig);
    }

    @Override
    public void start() throws LifecycleException {
        // A repeated start is logged and ignored. Start does no work beyond setting the flag.
        if (started) {
            LOGGER.warn("Already started: ignoring start request");
            return;
        }
        this.started = true;
    }

    @Override
    public void stop() throws LifecycleException {
        // Calling stop before start, or twice, only logs a warning. Stop only clears the flag, so
        // the data methods throw again until the next start.
        if (!this.started) {
            LOGGER.warn("Not started: ignoring stop request");
            return;
        }
        LOGGER.info("stopping ConfigurationService");
        this.started = false;
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public boolean isAlive() {
        // Liveness is the same as being started; no remote check is made.
        return isStarted();
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public Configuration reloadConfiguration() throws ConfigurationServiceException {
        assertStarted();

        Configuration config = null;
        try {
            // A response that carries no Configuration counts as a failure. Its Status code, type
            // and message are logged before the exception is thrown.
            GetConfigurationResponse response = this.configClient.getConfiguration();
            config = response.getConfiguration();
            if (config == null) {
                Status status = response.getStatus();
                LOGGER.error("Error on reloadConfiguration: status=" + status.getCode() 
                   + "type=" + status.getType() + "message=" + status.getMessage());
                
               throw new ConfigurationServiceException("Error reloading Configuration");
            }
            // Each override applies on its own. For example, if the file sets only a bind DN, the
            // DN is replaced and the remote password is kept. If neither value is set, the fetched
            // Configuration is returned without going through the builder.
            if (StringUtils.isNotEmpty(onPremBindDn) || StringUtils.isNotEmpty(onPremBindPass)) {
                Configuration.Builder configurationBuilder = new Configuration.Builder(config);
                if (StringUtils.isNotEmpty(onPremBindDn)) {
                    configurationBuilder.setLdapBindDn(onPremBindDn);
                    LOGGER.debug("LDAP bind DN is overwrited by value on file configuration. ");
                }
                if (StringUtils.isNotEmpty(onPremBindPass)) {
                    configurationBuilder.setLdapBindPassword(onPremBindPass);
                    LOGGER.debug("LDAP bind password is overwrited by value on file configuration.");
                }
                config = configurationBuilder.build();
            }
        } catch (ConfigurationClientException e) {
            // Client failures are wrapped with their cause, so callers handle only
            // ConfigurationServiceException.
            LOGGER.error("Error on reloadConfiguration: " + e.getMessage(), e);
            throw new ConfigurationServiceException("Error using ConfigurationClient to reload Configuration", e);
        }
        // Updates the profile from the Runtime Core Health to reflect correct profile.(Active or Passive)
        HealthReport.getInstance().setProfile(config.isPrimary());
        return config;
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public Configuration getCurrentConfiguration() throws ConfigurationServiceException {
        assertStarted();
        // Returns null until setCurrentConfiguration has been called, because reloadConfiguration
        // never stores its result here.
        return this.currentConfig;
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void setCurrentConfiguration(Configuration config) throws ConfigurationServiceException {
        assertStarted();
        // Any value, null included, replaces the stored one.
        this.currentConfig = config;
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public Configuration sendCapabilitiesConfiguration(Map <DirectoryCapabilities, Boolean> ldapCapabilities) throws ConfigurationServiceException {
        assertStarted();

        Configuration config = null;
        try {
            // Unlike reloadConfiguration, the Configuration returned here gets no on-premises bind
            // DN or password override, and the health profile is not updated.
            SendCapabilitiesResponse response = this.configClient.sendCapabilities(ldapCapabilities);
            config = response.getConfiguration();
            if (config == null) {
                Status status = response.getStatus();
                LOGGER.error("Error on reloadConfiguration: status=" + status.getCode() 
                   + "type=" + status.getType() + "message=" + status.getMessage());
                
               throw new ConfigurationServiceException("Error reloading Configuration");
            }
        } catch (ConfigurationClientException e) {
            LOGGER.error("Error on reloadConfiguration: " + e.getMessage(), e);
            throw new ConfigurationServiceException("Error using ConfigurationClient to reload Configuration", e);
        }
        return config;
    }

    /**
     *
     * Asserts the service is started.
     *
     * @throws ConfigurationServiceException
     *    If the service is not started,
     * <br/> with a detailed exception message.
     */
    private void assertStarted() throws ConfigurationServiceException {
        // Checks only the flag that start sets and stop clears.
        if (!this.started) {
            throw new ConfigurationServiceException("StdConfigurationService is not started");
        }
    }
}
