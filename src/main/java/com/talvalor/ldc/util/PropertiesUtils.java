package com.talvalor.ldc.util;

import java.util.Properties;
import java.util.Set;

/**
 * Utility methods to process a Properties object.
 * @see java.util.Properties
 *
 */
public final class PropertiesUtils
{  

  /**
   * Iterate over the specified Properties instance (existingProperties) 
   * searching for the properties that start with nameMatchPrefix.
   * 
   * For each matched name it will create a Properties that have a 
   * new name obtained by removing the pattern from the string matched
   * 
   * @param existingProperties containing properties to search
   * @param nameMatchPrefix to search
   * @param nameRemovePrefix to be removed from the property name
   * @return new Properties matching the provided nameMatchPrefix
   */
  public static final Properties matchAndRename( Properties existingProperties, String nameMatchPrefix, String nameRemovePrefix )
  {
    final Properties p = new Properties();

    if ( existingProperties == null )
    {
      return p; // no properties, so return empty instance
    }

    if ( nameMatchPrefix == null || ( "".equals( nameMatchPrefix ) ) )
    {
      return p; // no match pattern, return immediately
    }
    
    if ( !nameMatchPrefix.startsWith( nameRemovePrefix ) )
    {
      return p;
    }
    
    final int length = nameRemovePrefix.length();
    final Set<String> propertyNameSet = existingProperties.stringPropertyNames();
    for ( String propName : propertyNameSet )
    {
      if ( propName.startsWith( nameMatchPrefix ) && propName.startsWith( nameRemovePrefix ) )
      {
        final String newPropName = propName.substring( length );
        p.setProperty( newPropName, existingProperties.getProperty( propName ) );
      }
    }
    
    return p;
  }

}
