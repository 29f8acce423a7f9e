/*
 * Adds two sync counters to the inherited per-user error and warning tracking. The processed count
 * is an AtomicLong raised one user at a time, so concurrent callers need no lock, while the sync
 * count is replaced as a whole value. reset clears both after resetting the inherited state.
 */
package com.talvalor.ldc.model.health;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class SyncUserHealth extends UserHealthBase implements Serializable
{
  private static final long serialVersionUID = -7491202696351212664L;

  private AtomicLong usersProcessedCount;
  private long       usersSyncCount;

  public SyncUserHealth()
  {
    this.usersProcessedCount = new AtomicLong(0L);
    this.usersSyncCount = 0L;
  }

  public final long getUsersProcessedCount()
  {
    return usersProcessedCount.get();
  }

  public final long getUsersSyncCount()
  {
    return usersSyncCount;
  }

  final void incrementUsersProcessedCount()
  {
    usersProcessedCount.incrementAndGet();
  }

  final void setUsersSyncCount(final long userSyncCount)
  {
    this.usersSyncCount = userSyncCount;
  }

  @Override
  public void reset()
  {
    super.reset();
    usersProcessedCount.set(0L);
    usersSyncCount = 0L;
  }
}
