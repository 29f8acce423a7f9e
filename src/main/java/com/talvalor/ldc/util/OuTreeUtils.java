package com.talvalor.ldc.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detect if all OUs in OUs_Users map has their parent and if some of the 
 * parent not exists in LDAP Search append to the list, to don't broken the tree.
 *
 */
public class OuTreeUtils
{
  private static final Logger LOGGER = LoggerFactory.getLogger( OuTreeUtils.class );

  /**
   * Detect if all OUs in OUs_Users map has their parent and if some of the
   * parent not exists in LDAP Search append to the list, to don't broken the tree
   * @param ouList
   * @param baseDn
   */
  public static void addMissingOUs( List<String> ouList, String baseDn )
  {

    final Set<String> missingOUs = new HashSet<String>();

    if ( ouList != null )
    {
      final long startTime = System.currentTimeMillis();

      for ( String ou : ouList )
      {
        if ( !ou.equalsIgnoreCase( baseDn ) )
        {
          validateAndAddMissedParents( ouList, missingOUs, ou, baseDn );
        }
      }

      ouList.addAll( missingOUs );
      LOGGER.debug( String.format( "OuTreeUtils: size %d,time=%d (ms)", ouList.size(), ( System.currentTimeMillis() - startTime ) ) );
    }
  }

  /**
   * Critical piece of logic. It's Recursive because we need to validate the parent OU has there own parent OU.
   * @param ouList
   * @param missingOUs
   * @param ou
   * @param baseDn
   */
  private static void validateAndAddMissedParents( final List<String> ouList, final Set<String> missingOUs, final String ou, final String baseDn )
  {
    final String[] units = ou.split( "," );

    if ( units.length > 1 )
    {
      final String[] unitsParent = Arrays.copyOfRange( units, 1, units.length );
      final String ouParent = String.join( ",", unitsParent );

      if ( !ouParent.equalsIgnoreCase( baseDn ) )
      {
        if ( !ouList.contains( ouParent ) && !missingOUs.contains( ouParent ) )
        {
          LOGGER.warn( "OuTreeUtils: Adding OU not obtained from LDAP search to the OU tree " + ouParent );
          missingOUs.add( ouParent );
          validateAndAddMissedParents( ouList, missingOUs, ouParent, baseDn );
        }
      }
    }
  }
}
