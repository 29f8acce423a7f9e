/*
 * Tracks the outcome of repeated synchronization runs: whether the last run succeeded, when it
 * last succeeded, when the current failure streak began, how many sync failures are in that
 * streak, and a total error count. reportError and successfulSync change this state under a write
 * lock. LocalDateTime.MIN serves as the "not set" value for both timestamps.
 */
package com.talvalor.ldc.model.health;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SyncStatus implements Serializable
{
  private static final long serialVersionUID = -4926639186333862922L;

  private long          potentialUserCount;
  private boolean       success;
  private LocalDateTime lastSuccess;
  private LocalDateTime firstFailure;
  private int           failureCount;
  private int           totalErrorCount;

  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  public SyncStatus()
  {
    // Both timestamps start at LocalDateTime.MIN; reportError compares firstFailure against it to
    // tell whether a failure streak has already begun.
    this.firstFailure = LocalDateTime.MIN;
    this.lastSuccess = LocalDateTime.MIN;
  }

  final long getPotentialUserCount()
  {
    lock.readLock().lock();
    try
    {
      return potentialUserCount;
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  final void setPotentialUserCount(final long value)
  {
    lock.writeLock().lock();
    try
    {
      this.potentialUserCount = value;
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  final boolean getSuccess()
  {
    return success;
  }

  final LocalDateTime getLastSuccess()
  {
    return lastSuccess;
  }

  final LocalDateTime getFirstFailure()
  {
    return firstFailure;
  }

  final int getFailureCount()
  {
    return failureCount;
  }

  final int getTotalErrorCount()
  {
    return totalErrorCount;
  }

  /**
   * isSync true means the sync itself failed, so the streak start, failure count and success flag
   * are updated; for any error the total error count grows.
   */
  final void reportError(boolean isSync)
  {
    lock.writeLock().lock();
    try
    {
      if (isSync)
      {
        // The streak start is recorded only on its first failure, e.g. three failed syncs in a row
        // set firstFailure once and leave failureCount at 3.
        if (LocalDateTime.MIN.equals(firstFailure))
        {
          firstFailure = LocalDateTime.now();
        }
        failureCount++;
        success = false;
      }
      totalErrorCount++;
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  final void successfulSync()
  {
    lock.writeLock().lock();
    try
    {
      // A success zeroes both counters and resets firstFailure to "never".
      failureCount = 0;
      firstFailure = LocalDateTime.MIN;
      totalErrorCount = 0;
      lastSuccess = LocalDateTime.now();
      success = true;
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  /**
   * Overwrites only the success flag and last-success time, leaving both counters and firstFailure
   * as they are.
   */
  final void setPreviousState(final boolean success, final LocalDateTime lastSuccess)
  {
    this.lastSuccess = lastSuccess;
    this.success = success;
  }
}
