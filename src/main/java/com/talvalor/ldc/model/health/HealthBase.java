/*
 * Collects error and warning messages, deduplicating them by exact text and counting repeats, with
 * each kind in its own map under its own read-write lock. reportError and reportWarning (and their
 * format variants) add entries, getErrors and getWarnings return snapshot copies, and reset
 * empties both. The unique counts keep rising past twenty, while the maps stop storing new
 * messages at twenty entries.
 */
package com.talvalor.ldc.model.health;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HealthBase {

	private Map<String, HealthError> errorMappings;
	private Map<String, HealthError> warningMappings;
	protected int uniqueErrorCount;
	protected int uniqueWarningCount;

	/**
	 * The locks guarding the error and warning mappings.
	 */
	private final ReadWriteLock lockError = new ReentrantReadWriteLock();
	private final ReadWriteLock lockWarning = new ReentrantReadWriteLock();
	public HealthBase() {
		errorMappings = new HashMap<String, HealthError>();
		warningMappings = new HashMap<String, HealthError>();
	}
	
	public Collection<HealthError> getErrors() {
		lockError.readLock().lock();
		try {
			// Copies the values so callers can iterate the result after the read lock is released.
			return new ArrayList<HealthError>(errorMappings.values());
		} finally {
			lockError.readLock().unlock();
		}
	}
	
	public Collection<HealthError> getWarnings() {
		lockWarning.readLock().lock();
		try {
			return new ArrayList<HealthError>(warningMappings.values());
		} finally {
			lockWarning.readLock().unlock();
		}
	}
	
	public int getUniqueErrorCount() {
	  return this.uniqueErrorCount;
	}
	
	public int getUniqueWarningCount() {
	  return this.uniqueWarningCount;
	}
	
	public void reportErrorFormat(String msg, Object[] args) {
		reportError(String.format(msg, args));
	}

  /**
   * A repeated message only bumps its entry's count; a new one raises uniqueErrorCount even when
   * the map is full, so with 20 stored messages a 21st new one gives a count of 21 but no stored
   * entry. On an exception the count is restored to its value before the call.
   */
  public void reportError(String message) {
		lockError.writeLock().lock();
		int uniqueErrorCountCopy = this.uniqueErrorCount;
		try {
		  if (errorMappings.containsKey(message)) {
		    errorMappings.get(message).increaseCount();
		  } else {
		    uniqueErrorCount++;
		    if (errorMappings.size() < 20) {
		      HealthError healthError = new HealthError(message);
		      healthError.increaseCount();
		      errorMappings.put(message, healthError);
		    }
		  }
		} catch(Exception e) {
		  this.uniqueErrorCount = uniqueErrorCountCopy;
		} finally {
			lockError.writeLock().unlock();
		}
	}
  
  public void reportWarningFormat(String msg, Object[] args) {
		reportWarning(String.format(msg, args));
	}
  
  /**
   * Follows the same rules as reportError, under the warning lock.
   */
  public void reportWarning(String message) {
    lockWarning.writeLock().lock();
    int uniqueWarningCountCopy = this.uniqueWarningCount;
    try {
      if (warningMappings.containsKey(message)) {
        warningMappings.get(message).increaseCount();
      } else {
        uniqueWarningCount++;
        if (warningMappings.size() < 20) {
          HealthError healthError = new HealthError(message);
          healthError.increaseCount();
          warningMappings.put(message, healthError);
        }
      }
    } catch (Exception e) {
      this.uniqueWarningCount = uniqueWarningCountCopy;
    } finally {
      lockWarning.writeLock().unlock();
    }
	}
	
	/**
	 * Each lock is taken and released in turn, never both at once, so a reader may briefly see
	 * errors cleared while warnings remain.
	 */
	public void reset() {
		lockError.writeLock().lock();
		try {
		  this.uniqueErrorCount = 0;
			errorMappings.clear();
		} finally {
			lockError.writeLock().unlock();
		}
		lockWarning.writeLock().lock();
		try {
		  this.uniqueWarningCount = 0;
      warningMappings.clear();
    } finally {
      lockWarning.writeLock().unlock();
    }
	}
}
