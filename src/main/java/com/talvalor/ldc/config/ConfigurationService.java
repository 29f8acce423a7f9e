/*
 * Contract for a lifecycle-managed service that reloads the configuration, sends directory
 * capabilities, and gets or sets the current Configuration, each able to fail with
 * ConfigurationServiceException.
 */
package com.talvalor.ldc.config;

import com.talvalor.ldc.common.lifecycle.Lifecycle;

import java.util.Map;

public interface ConfigurationService extends Lifecycle {

  Configuration reloadConfiguration() throws ConfigurationServiceException;
  
  Configuration sendCapabilitiesConfiguration(Map<DirectoryCapabilities, Boolean> directoryCapabilities) 
      throws ConfigurationServiceException;
  
  Configuration getCurrentConfiguration() throws ConfigurationServiceException;
  
  void setCurrentConfiguration(Configuration configuration) throws ConfigurationServiceException;
}
