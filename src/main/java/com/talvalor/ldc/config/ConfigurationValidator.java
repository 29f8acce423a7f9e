/*
 * Checks an advanced-mode configuration against the rules for its directory role. Each broken rule
 * is only logged at debug level; nothing is thrown and the configuration is not changed.
 */
package com.talvalor.ldc.config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationValidator {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationValidator.class);
 
  /**
   * Nothing is checked unless advanced mode is on.
   */
  public static void validate(Configuration configuration) {
    
    if(configuration.isAdvancedMode()){
      DirectoryRole role = configuration.getDirectoryRole();
      List<FieldConfig> reqFields = 
          configuration.getSyncConfiguration().getFieldsConfiguration().getRequiredFieldConfigList();
      List<FieldConfig> corrFields = 
          configuration.getSyncConfiguration().getFieldsConfiguration().getCorrelationFieldConfigList();
      // A multi/master role expects exactly three required fields. A multi/slave role expects no
      // required fields and provisioning off. Any other role is reported as not allowed in
      // advanced mode.
      if(DirectoryRole.MULTI_MASTER.equals(role)){
        if(reqFields.size() != 3){
          LOGGER.debug("ConfigurationValidator: role: "+role.getName() +"  configuration contains "+reqFields.size()+" required fields and should be 3 required fields");
        }
        
      }else if(DirectoryRole.MULTI_SLAVE.equals(role)){
        if(reqFields.size() > 0){
          LOGGER.debug("ConfigurationValidator: role: "+role.getName() +"  should not have required fields, and have "+reqFields.size()+" required fields");
        }
        if(configuration.getSyncConfiguration().isProvisioningEnabled()){
          LOGGER.debug("ConfigurationValidator: role: "+role.getName() +" can't allow provisioning enabled");
        }
        
      }else {
        LOGGER.debug("ConfigurationValidator: role: "+role.getName() +"  can't be allowed if advanced mode is on.");
      }
      // Whatever the role, at least one correlation field is expected.
      if(corrFields.size() < 1) {
        LOGGER.debug("ConfigurationValidator: role: "+role.getName() +"  configuration must contain at least one correlation field");
      }
    }
 }
}
