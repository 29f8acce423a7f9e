/*
 * Holds the current configuration service, LDAP auth service and configuration, each replaceable
 * at any time through its setter. Setters and getters synchronize on one shared lock object, so a
 * getter sees the value most recently set. Each getter copies its field under the lock, then
 * checks the copy outside it, throwing ServiceProviderException when that value has not been set
 * or was set to null.
 */
package com.talvalor.ldc.service;

import com.talvalor.ldc.auth.LdapAuthService;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationService;

/**
 * Mutable implementation of ServiceProvider provides a generic dependency
 * injection container which may be modified during runtime to provide
 * services (such as ConfigurationService and LdapAuthService) to other parts
 * of the system.
 */
public class MutableServiceProvider implements ServiceProvider
{
  /**
   * A private monitor object rather than this, so code outside the class cannot hold the same
   * lock.
   */
  private Object                LOCK = new Object();
  private ConfigurationService  configService;
  private LdapAuthService       ldapAuthService;
  private Configuration         config;

  public void setConfigurationService(ConfigurationService configService)
  {
    synchronized (LOCK)
    {
      this.configService = configService;
    }
  }

  public void setLdapAuthService(LdapAuthService ldapAuthService)
  {
    synchronized (LOCK)
    {
      this.ldapAuthService = ldapAuthService;
    }
  }

  public void setConfiguration(Configuration config)
  {
    synchronized (LOCK)
    {
      this.config = config;
    }
  }

  @Override
  public ConfigurationService getConfigurationService() throws ServiceProviderException
  {
    ConfigurationService s = null;

    synchronized (LOCK)
    {
      s = configService;
    }

    // The check uses the local copy, so a setter running between the read and the check cannot
    // change what is returned.
    if (s == null)
    {
      throw new ServiceProviderException("ConfigurationService is not currently available");
    }
    else
    {
      return s;
    }
  }

  @Override
  public LdapAuthService getLdapAuthService() throws ServiceProviderException
  {
    LdapAuthService s = null;

    synchronized (LOCK)
    {
      s = ldapAuthService;
    }

    if (s == null)
    {
      throw new ServiceProviderException("LdapAuthService is not currently available");
    }
    else
    {
      return s;
    }
  }

  @Override
  public Configuration getConfiguration() throws ServiceProviderException
  {
    Configuration c = null;

    synchronized (LOCK)
    {
      c = config;
    }

    if (c == null)
    {
      throw new ServiceProviderException("Configuration is not currently available");
    }
    else
    {
      return c;
    }
  }
}
