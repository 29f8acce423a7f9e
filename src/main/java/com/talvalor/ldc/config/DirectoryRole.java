/*
 * Names the three directory roles by their configuration strings, such as "multi/master", and
 * resolves a string back to its role.
 */
package com.talvalor.ldc.config;

import java.util.HashMap;
import java.util.Map;

public enum DirectoryRole {

      MULTI_MASTER("multi/master"),
      MULTI_SLAVE("multi/slave"),
      SINGLE("single");

    private static Map<String, DirectoryRole> directoryRoleMap = new HashMap<>();
    static {
      for (DirectoryRole directoryRole : DirectoryRole.values()) {
        directoryRoleMap.put(directoryRole.name.toLowerCase(), directoryRole);
      }
    }

    private final String name;

    DirectoryRole(String name){
      this.name = name;
    }
    public String getName(){
      return name;
    }

    /**
     * Case-insensitive: "Multi/Master" finds MULTI_MASTER. Null or an unknown name returns null.
     */
    public static DirectoryRole getByName(String name) {
      if (name == null) {
        return null;
      }
      return directoryRoleMap.get(name.toLowerCase());
    }
  }
