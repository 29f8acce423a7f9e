/*
 * Collects per-user errors and warnings, grouping reports by message text so each distinct message
 * keeps one UserHealthError listing the users it affected. Errors and warnings have separate maps,
 * counters and read-write locks, so reporting one kind never waits on the other. Reports without a
 * distinguished name go to the parent's plain message reporting instead. The number of stored
 * messages per kind is capped, while the unique-message counters keep counting past the cap.
 */
package com.talvalor.ldc.model.health;

import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UserHealthBase extends HealthBase
{
  private Map<String, UserHealthError> userErrorMappings;
  private Map<String, UserHealthError> userWarningMappings;
  /**
   * Counts every distinct message reported, including those not stored once the map reached its
   * cap, so it can exceed the map size.
   */
  private int                          uniqueUserErrorCount;
  private int                          uniqueUserWarningCount;

  private final ReadWriteLock lockError   = new ReentrantReadWriteLock();
  private final ReadWriteLock lockWarning = new ReentrantReadWriteLock();

  public UserHealthBase()
  {
    this.userErrorMappings = new HashMap<>();
    this.userWarningMappings = new HashMap<>();
    this.uniqueUserErrorCount = 0;
    this.uniqueUserWarningCount = 0;
  }

  public int getUniqueUserErrorCount()
  {
    lockError.readLock().lock();
    try
    {
      return uniqueUserErrorCount;
    }
    finally
    {
      lockError.readLock().unlock();
    }
  }

  public int getUniqueUserWarningCount()
  {
    lockWarning.readLock().lock();
    try
    {
      return uniqueUserWarningCount;
    }
    finally
    {
      lockWarning.readLock().unlock();
    }
  }

  /**
   * The returned collection is a copy of the map's values, taken under the lock.
   */
  public Collection<UserHealthError> getUserErrors()
  {
    lockError.readLock().lock();
    try
    {
      return new ArrayList<>(userErrorMappings.values());
    }
    finally
    {
      lockError.readLock().unlock();
    }
  }

  public Collection<UserHealthError> getUserWarnings()
  {
    lockWarning.readLock().lock();
    try
    {
      return userWarningMappings.values();
    }
    finally
    {
      lockWarning.readLock().unlock();
    }
  }

  @Override
  public void reset()
  {
    // Parent state is reset first, then each kind under its own write lock; the two locks are
    // taken one after the other, never together.
    super.reset();

    lockError.writeLock().lock();
    try
    {
      uniqueUserErrorCount = 0;
      userErrorMappings.clear();
    }
    finally
    {
      lockError.writeLock().unlock();
    }

    lockWarning.writeLock().lock();
    try
    {
      userWarningMappings.clear();
      uniqueUserWarningCount = 0;
    }
    finally
    {
      lockWarning.writeLock().unlock();
    }
  }

  public void reportError(final String message, final User user)
  {
    // Reads the DN and external id from the user and hands them to the three-argument overload.
    reportError(message, user.get(User.StaticField.DN), user.get(User.StaticField.EXTERNAL_ID));
  }

  public void reportError(final String message, final String distinguishedName, final String externalId)
  {
    // An empty distinguished name means the report is not tied to a user, so neither the error map
    // nor the unique count is touched.
    if (StringUtils.isEmpty(distinguishedName))
    {
      super.reportError(message);
    }
    else
    {
      lockError.writeLock().lock();
      try
      {
        UserHealthError userHealthError = null;
        // A repeat of a known message adds the user to that message's existing entry without
        // changing the unique count.
        if (userErrorMappings.containsKey(message))
        {
          userHealthError = userErrorMappings.get(message);
        }
        else
        {
          uniqueUserErrorCount++;
          // A new message is always counted but only stored while the map is below the cap; past
          // it userHealthError stays null and the user details are dropped. With a cap of 2,
          // messages A, B, C give a unique count of 3 and a map holding A and B.
          if (userErrorMappings.size() < HealthReport.SYNC_USER_HEALTH_ERROR_MAX_COUNT_FOR_EACH_CATEGORY)
          {
            userHealthError = new UserHealthError(message);
            userErrorMappings.put(message, userHealthError);
          }
        }

        if (userHealthError != null)
        {
          userHealthError.addDetails(distinguishedName, externalId);
        }
      }
      finally
      {
        lockError.writeLock().unlock();
      }
    }
  }

  public void reportWarning(final String message, final User user)
  {
    reportWarning(message, user.get(User.StaticField.DN), user.get(User.StaticField.EXTERNAL_ID));
  }

  public void reportWarning(final String message, final String distinguishedName, final String externalId)
  {
    // Same flow as reportError, using the warning map, counter and lock.
    if (StringUtils.isEmpty(distinguishedName))
    {
      super.reportWarning(message);
    }
    else
    {
      lockWarning.writeLock().lock();
      try
      {
        UserHealthError userHealthError = null;
        if (userWarningMappings.containsKey(message))
        {
          userHealthError = userWarningMappings.get(message);
        }
        else
        {
          uniqueUserWarningCount++;
          if (userWarningMappings.size() < HealthReport.SYNC_USER_HEALTH_ERROR_MAX_COUNT_FOR_EACH_CATEGORY)
          {
            userHealthError = new UserHealthError(message);
            userWarningMappings.put(message, userHealthError);
          }
        }

        if (userHealthError != null)
        {
          userHealthError.addDetails(distinguishedName, externalId);
        }
      }
      finally
      {
        lockWarning.writeLock().unlock();
      }
    }
  }
}
