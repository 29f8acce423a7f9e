package com.talvalor.ldc.config;

import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains configuration data specific for OnPrem environment.
 */
public class OnPremApiConfiguration {

    // ----------------------------------------------------------------------------
    private static final Logger LOGGER = LoggerFactory.getLogger(OnPremApiConfiguration.class);
    /**
     * An instance field with a fixed value, so every instance reports the same protocol name
     * through getTlsProtocolName().
     */
    private final String TLS_Protocol_Name = "TLSv1.2";
    private final String token;             // --- The ldc token at the API server.
    private final String configLocation;    // --- Location of the configuration.
    private final String configEnv;         // --- configEnv value sent as argument in the command line,
    private final String configFile;        // --- Name of the properties file specified as argument in command line.
    private final String apiBaseUrl;        // --- API url endpoint.
    private final String muxEndpoint;       // --- Mux endpoint,
    private final int muxPort;              // --- Port of the Mux endpoint.
    private final boolean sendActivatedUser;// --- If true the ldap filter should not filter disabled users.
    private final boolean proxyEnabled;     // --- If is true then connector connects to API service using a proxy server
    private final ProxyConfiguration proxyConfiguration; // --- Proxy configuration to use in http requests.

    /**
     * Class constructor
     */
    public OnPremApiConfiguration(String token,String configLocation,String configEnv,String configFile,
            String apiBaseUrl,String muxEndpoint, int muxPort,boolean sendActivatedUser, boolean proxyEnabled,ProxyConfiguration proxyConfiguration)throws ConfigurationException {
        // No argument is checked here. Any string may be null and muxPort may be any int, so
        // consumers must handle those values themselves.
        this.token = token;
        this.configLocation = configLocation;
        this.configEnv =configEnv;
        this.configFile = configFile;
        this.apiBaseUrl = apiBaseUrl;
        this.muxEndpoint = muxEndpoint;
        this.muxPort = muxPort;
        this.sendActivatedUser = sendActivatedUser;
        this.proxyEnabled = proxyEnabled;
        this.proxyConfiguration = proxyConfiguration;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return the configLocation
     */
    public String getConfigLocation() {
        return configLocation;
    }

    /**
     * @return the configEnv
     */
    public String getConfigEnv() {
        return configEnv;
    }

    /**
     * @return the configFile
     */
    public String getConfigFile() {
        return configFile;
    }

    /**
     * @return the apiBaseUrl
     */
    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * @return the muxEndpoint
     */
    public String getMuxEndpoint() {
        return muxEndpoint;
    }

    /**
     * @return the muxPort
     */
    public int getMuxPort() {
        return muxPort;
    }
    
    /**
     * @return if ldc should use a proxy for API service connections.
     */
    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * @return the proxyConfiguration if ldc is configured to connect to the API service using a proxy.
     */
    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }
    

    /**
     * @return sendActivatedUser If true the ldap filter should not filter disabled users.
     */
    public boolean isSendActivatedUser() {
        return sendActivatedUser;
    }
    
    /**
     * @return the TLS_Protocol_Name
     */
    public String getTlsProtocolName() {
        return TLS_Protocol_Name;
    }

    /**
     * Log to DEBUG the current configuration (sensitive data like keys will be masked.).
     */
    public void log(){
        LOGGER.debug("   OnPremApiConfiguration");
        LOGGER.debug("   {");
        // Only the token is masked. Every other value, including the URLs and the port, is logged
        // as it is.
        LOGGER.debug("      token="+StringUtils.mask(this.token));
        LOGGER.debug("      configLocation="+this.configLocation);
        LOGGER.debug("      configEnv="+this.configEnv);
        LOGGER.debug("      configFile="+this.configFile);
        LOGGER.debug("      apiBaseUrl=" + this.apiBaseUrl);
        LOGGER.debug("      muxEndpoint="+this.muxEndpoint);
        LOGGER.debug("      muxPort="+this.muxPort);
        LOGGER.debug("      sendActivatedUser="+ this.sendActivatedUser);
        LOGGER.debug("      proxyEnabled="+this.proxyEnabled);
        LOGGER.debug("   }");
        // The proxy configuration logs itself after the closing brace and only when present. It is
        // logged even if proxyEnabled is false.
        if (proxyConfiguration != null){
            proxyConfiguration.log();
        }
    }
}
