/*
 * Lists the directory capabilities, each with the JSON key it is read and written under and a
 * default on/off value. A static map filled at class load resolves a JSON key back to its
 * capability.
 */
package com.talvalor.ldc.config;

import java.util.HashMap;
import java.util.Map;

public enum DirectoryCapabilities {
  OU_SELECTIONS("ou_selections", true),
  AUTHENTICATE("authenticate", true),
  AUTHENTICATE_WITH_STATUS("authenticate_with_status", false),
  RESET_PASSWORD("reset_password", true),
  CHANGE_PASSWORD("change_password", true),
  EXPIRE_PASSWORD("expire_password", false),
  LOCK_ACCOUNT("lock_account", false),
  UNLOCK_ACCOUNT("unlock_account", false),
  PROMOTION("promotion", true),
  DEMOTION("demotion", true),
  DELETE_USERS("delete_users", true);

  /**
   * Keyed by the JSON name and filled once from values(); it is sized for the eleven constants.
   */
  private static Map<String, DirectoryCapabilities> fieldNameToDirectoryCapabilitiesMap =
      new HashMap<String, DirectoryCapabilities>(11);
  
  static {
    for (DirectoryCapabilities capability : DirectoryCapabilities.values()) {
      fieldNameToDirectoryCapabilitiesMap.put(capability.olName, capability);
    }
  }
  
  String olName;
  boolean defaultValue;

  DirectoryCapabilities(String olName, boolean defaultValue) {
    this.olName = olName;
    this.defaultValue = defaultValue;
  }

  public boolean getDefaultValue() {
    return defaultValue;
  }

  public String getOlName() {
    return olName;
  }
  
  /**
   * Exact, case-sensitive lookup. A null or unknown key returns null, which the capabilities
   * parser uses to skip keys it does not recognize.
   */
  public static DirectoryCapabilities getByOlName(String olName) {
    if(olName == null) {
      return null;
    }
    return fieldNameToDirectoryCapabilitiesMap.get(olName);
  }
}
