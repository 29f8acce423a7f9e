/*
 * Read-only ServiceProvider view over a MutableServiceProvider: it offers only the three getters
 * and forwards each call, so holders of this type cannot reach the setters. Nothing is cached, so
 * each call returns whatever the wrapped provider holds at that moment and throws the same
 * ServiceProviderException when a service is absent.
 */
package com.talvalor.ldc.service;

import com.talvalor.ldc.auth.LdapAuthService;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationService;

/**
 * Immutable implementation of ServiceProvider ensures that there is no
 * possibility to make changes once an instance of this class is created.
 */
public class ImmutableServiceProvider implements ServiceProvider
{
  private MutableServiceProvider mutableServiceProvider;

  public ImmutableServiceProvider(MutableServiceProvider mutableServiceProvider) throws ServiceProviderException
  {
    // Refusing null at construction lets every getter forward without its own check.
    if (mutableServiceProvider == null)
    {
      throw new ServiceProviderException("null MutableServiceProvider");
    }
    this.mutableServiceProvider = mutableServiceProvider;
  }

  @Override
  public ConfigurationService getConfigurationService() throws ServiceProviderException
  {
    return mutableServiceProvider.getConfigurationService();
  }

  @Override
  public LdapAuthService getLdapAuthService() throws ServiceProviderException
  {
    return mutableServiceProvider.getLdapAuthService();
  }

  @Override
  public Configuration getConfiguration() throws ServiceProviderException
  {
    return mutableServiceProvider.getConfiguration();
  }
}
