package com.talvalor.ldc.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains all configuration needed for this LDC
 */
public class OnPremConfiguration {
  
    // ----------------------------------------------------------------------------
	private static final Logger LOGGER = LoggerFactory.getLogger(OnPremConfiguration.class);
    private final String ldcVersion;            // Installed LDC Version.
    private final boolean verbose;              // true LDC Execute with verbose output   
    private final OnPremApiConfiguration apiConfig;         // API VALUES
    private final OnPremLdapConfiguration ldapConfig;       // LDAP VALUES
    private final OnPremSyncConfiguration syncConfig;       // Sync VALUES
    private final OnPremServicesConfiguration servicesConfig;   // additional Services
    
	/**
	 * Class constructor
	 */
	public OnPremConfiguration(
	        String ldcVersion,
	        boolean verbose,
			OnPremApiConfiguration apiConfig, 
			OnPremLdapConfiguration ldapConfig, 
			OnPremSyncConfiguration syncConfig,
			OnPremServicesConfiguration servicesConfig
		) throws ConfigurationException {
	    // ldcVersion is only checked for null. Unlike LdcV2ConfigurationClientConfig, an empty or
	    // blank version is accepted.
	    if (ldcVersion == null){
	        throw new ConfigurationException("invalid null LdcVersion");
	    }
		if( apiConfig == null){
			throw new ConfigurationException ("invalid null OnePremApiConfig");
		}		
		if (ldapConfig == null){
		    throw new ConfigurationException ("invalid null OnePremLdapConfig");
		}
		if (syncConfig == null){
		    throw new ConfigurationException ("invalid null OnePremSyncConfig");
		}
		if (servicesConfig == null){
			throw new ConfigurationException ("invalid null OnePremServicesConfig");
		}
		// Fields are assigned only after all four parts pass their null checks, so a constructed
		// instance always holds non-null parts.
		this.ldcVersion = ldcVersion;
		this.verbose = verbose;
		this.apiConfig = apiConfig;
		this.ldapConfig = ldapConfig;
		this.syncConfig = syncConfig;
		this.servicesConfig = servicesConfig;
	}

	/**
	 * @return LDC Version
	 */
	public String getLdcVersion() {
		return ldcVersion;
	}

	/**
	 * @return true LDC Execute with verbose output
	 */
	public boolean getVerbose() {
		return verbose;
	}
	
	/**
	 * @return the apiConfig
	 */
	public OnPremApiConfiguration getApiConfiguration() {
		return apiConfig;
	}

	/**
	 * @return the ldapConfig
	 */
	public OnPremLdapConfiguration getLdapConfiguration() {
		return ldapConfig;
	}
	/**
	 * @return the syncConfig
	 */
	public OnPremSyncConfiguration getSyncConfiguration() {
		return syncConfig;
	}
	/**
	 * @return the servicesConfig
	 */
	public OnPremServicesConfiguration getServicesConfiguration() {            
		return servicesConfig;
	}
	/**
	 * Log to DEBUG the current configuration (sensitive data like keys will be masked.).
	 */
	public void log(){
	    // log() relies on the constructor's null checks to call each part without guarding. The
	    // parts are logged in the order api, ldap, sync, services, separated by blank debug lines.
	    LOGGER.debug("OnPremConfiguration");
	    LOGGER.debug("{");     
	    this.apiConfig.log();
	    LOGGER.debug("");
	    this.ldapConfig.log();
	    LOGGER.debug("");
	    this.syncConfig.log();
	    LOGGER.debug("");
	    this.servicesConfig.log();
	    LOGGER.debug("}");	    
	}
}
