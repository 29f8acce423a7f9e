package com.talvalor.ldc.service;

import com.talvalor.ldc.auth.LdapAuthService;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationService;

/**
 * Shared source of services for the rest of the system. A getter signals an unavailable service by
 * throwing ServiceProviderException.
 */
public interface ServiceProvider
{
  /**
   * @return a ConfigurationService implementation if one is available
   * @throws ServiceProviderException
   */
  public ConfigurationService getConfigurationService() throws ServiceProviderException;

  /**
   * @return a LdapAuthService implementation if one is available
   * @throws ServiceProviderException
   */
  public LdapAuthService getLdapAuthService() throws ServiceProviderException;

  /**
   * @return a Configuration object if one is available
   * @throws ServiceProviderException
   */
  public Configuration getConfiguration() throws ServiceProviderException;
}
