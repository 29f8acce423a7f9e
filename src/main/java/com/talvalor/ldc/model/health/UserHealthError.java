/*
 * Records one error message with up to 20 of the distinct users it affected, keyed by
 * distinguished name, while still counting every distinct user and every report. The shorter
 * addDetails overloads pass null for the external id and the missing-attribute list.
 */
package com.talvalor.ldc.model.health;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class UserHealthError extends HealthError implements Serializable
{
  private static final long serialVersionUID = 3068924994965636509L;

  private int                            uniqueUserCount;
  private HashMap<String, HealthUserAccount> userMap;

  public UserHealthError(final String errorName)
  {
    super(errorName);
    userMap = new HashMap<>();
  }

  public final int getUniqueUserCount()
  {
    return uniqueUserCount;
  }

  public final ArrayList<HealthUserAccount> getUsers()
  {
    return new ArrayList<>(userMap.values());
  }

  public final void addDetails(final String distinguishedName)
  {
    addDetails(distinguishedName, null, null);
  }

  public final void addDetails(final String distinguishedName, final String externalId)
  {
    addDetails(distinguishedName, externalId, null);
  }

  public final void addDetails(final String distinguishedName, final String externalId, final ArrayList<String> missingAttrs)
  {
    // Only a first-seen DN raises uniqueUserCount, and beyond 20 stored accounts it is counted but
    // not stored; every call, repeat or not, calls the parent's increaseCount. Example: 25
    // distinct DNs each reported twice give 20 stored accounts, uniqueUserCount 25 and 50
    // increaseCount calls.
    if (!userMap.containsKey(distinguishedName))
    {
      if (userMap.size() < 20)
      {
        userMap.put(distinguishedName, new HealthUserAccount(distinguishedName, externalId, missingAttrs));
      }
      uniqueUserCount++;
    }
    super.increaseCount();
  }
}
