/*
 * System property names for the API token, admin server port and verbose flag, with defaults for
 * the latter two.
 */
package com.talvalor.ldc.config;

public class Constants {

  public static final String API_TOKEN_PNAME = "ldc.api.token";
  
  public static final String ADMIN_SERVER_PORT_PNAME = "ldc.admin.server.port";
  
  public static final String VERBOSE_PNAME = "ldc.debug.verbose";
  public static final boolean DEFAULT_VERBOSE = false;
  
  public static final int ADMIN_SERVER_PORT_DEFAULT = 8111;
}
