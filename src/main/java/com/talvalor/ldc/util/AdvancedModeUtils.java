package com.talvalor.ldc.util;

import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.FieldConfig;
import com.talvalor.ldc.model.User;

/**
 * Utility class to handle the Advanced Mode.
 *
 */
public final class AdvancedModeUtils
{
  /**
   * Returns if the "group search" (MemberOf - OUs users) feature is enabled.
   * 
   * @param config
   * @return true if the group search is enabled, false otherwise.
   */
  public static final boolean isGroupSearchEnabled( Configuration config )
  {
    if ( config == null )
    {
      return false;
    }
    if ( ! config.isAdvancedMode() )
    {
      return false;
    }
    FieldConfig fc = config.getSyncConfiguration().getFieldsConfiguration().getFieldConfig( User.StaticField.MEMBEROF.getFieldName() );
    if ( fc == null )
    {
      return false;
    }
    return true;    
  }
}
