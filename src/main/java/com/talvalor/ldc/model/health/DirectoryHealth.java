package com.talvalor.ldc.model.health;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The Class DirectoryHealth is a semi-immutable class intended to report the health of the client.
 * 
 */
public class DirectoryHealth implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 371810858110832510L;

	/** The unique error count. */
	private int uniqueErrorCount;

	/** The name. */
	private String name;

	/** The o u count. */
	private int ouCount;

	/** The can reach ldap. */
	private boolean canReachLDAP;

	/** The sync status. */
	private SyncStatus syncStatus;
	
	/** The directory query result. */
	private DirectoryQueryResult directoryQueryResult;

	/** The errs. */
	private HashMap<String, UniqueError> errs;

	/** The lock. */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Instantiates a new directory health.
	 */
	public DirectoryHealth() {
		this.errs = new HashMap<String, UniqueError>();
		this.syncStatus = new SyncStatus();
		this.directoryQueryResult = new DirectoryQueryResult();
	}

	/**
	 * Instantiates a new initial directory health.
	 *
	 * @param name
	 *            the name
	 * @param canReachLDAP
	 *            the can reach ldap
	 * @param success
	 *            the success
	 * @param lastSuccess
	 *            the last success
	 */
	public DirectoryHealth(String name, boolean canReachLDAP, boolean success, LocalDateTime lastSuccess) {
		// this() must run first so syncStatus exists before setPreviousState is called on it, and
		// errs and directoryQueryResult are never null afterwards.
		this();
		this.name = name;
		this.canReachLDAP = canReachLDAP;
		this.syncStatus.setPreviousState(success, lastSuccess);
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name
	 *            the name
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the OU count.
	 *
	 * @return the OU count
	 */
	public final int getOUCount() {
		return this.ouCount;
	}

	/**
	 * Sets the OU count.
	 *
	 * @param value
	 *            the new OU count
	 */
	public final void setOUCount(int value) {
		// Takes the write lock, so the store waits for any safeInsert or successfulSync in
		// progress. The getters read without the lock.
		this.lock.writeLock().lock();
		try {
			this.ouCount = value;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Gets the can reach ldap.
	 *
	 * @return the can reach ldap
	 */
	final boolean getCanReachLDAP() {
		return this.canReachLDAP;
	}

	/**
	 * Sets the can reach ldap.
	 *
	 * @param value
	 *            the new can reach ldap
	 */
	final void setCanReachLDAP(boolean value) {
		this.lock.writeLock().lock();
		try {
			this.canReachLDAP = value;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Gets the sync status.
	 *
	 * @return the sync status
	 */
	final SyncStatus getSyncStatus() {
		return this.syncStatus;
	}
	
	/**
	 * Gets the directory query result.
	 *
	 * @return the directory query result
	 */
	final DirectoryQueryResult getDirectoryQueryResult() {
		return this.directoryQueryResult;
	}

	/**
	 * Gets the unique error count.
	 *
	 * @return the unique error count
	 */
	final int getUniqueErrorCount() {
		return this.uniqueErrorCount;
	}

	/**
	 * Gets the error messages.
	 *
	 * @return the error messages
	 */
	public final Collection<UniqueError> getErrorMessages() {
		this.lock.readLock().lock();
		try {
			return new ArrayList<UniqueError>(this.errs.values());
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * The sync success of the latest check. Indicates that no errors have been reported. This class does NOT take into account errors potentially caught in the parent process.
	 *
	 * @return the sync success
	 */
	public final boolean getSyncSuccess() {
		return this.syncStatus.getSuccess();
	}
	
	/**
	 * Gets the potential user count the directory might generate.
	 *
	 * @return the potential user count
	 */
	public final long getPotentialUserCount() {
	  return this.syncStatus.getPotentialUserCount();
	}

	/**
	 * The last successful sync of this directory.
	 *
	 * @return the last success
	 */
	public final LocalDateTime getLastSuccess() {
		return this.syncStatus.getLastSuccess();
	}

	/**
	 * The first uninterrupted failure of the current set.
	 *
	 * @return the first failure
	 */
	public final LocalDateTime getFirstFailure() {
		return this.syncStatus.getFirstFailure();
	}

	/**
	 * The number of failed sync attempts.
	 *
	 * @return the failure count
	 */
	public final int getFailureCount() {
		return this.syncStatus.getFailureCount();
	}

	/**
	 * Safe entry of errors to the errs collection.
	 *
	 * @param msg
	 *            the message
	 */
	final void reportError(String msg) {
		this.reportError(msg, false);
	}

	/**
	 * Safe entry of errors to the errs collection.
	 *
	 * @param msg
	 *            the message
	 * @param isSync
	 *            a value indicating whether sync error
	 */
	final void reportError(String msg, final boolean isSync) {
		// The sync status is updated before the message is stored, and outside this object's lock.
		this.syncStatus.reportError(isSync);
		this.safeInsert(msg);
	}

	/**
	 * Formats a unique error into the collection of errors. Unique is based entirely on the message itself. A more precise
	 * context or message will need to be provided if you need a more unique value.
	 *
	 * @param msg
	 *            The message to utilize as a key
	 */
	private void safeInsert(String msg) {
		this.lock.writeLock().lock();
		try {
			// A repeated message only raises the count of its existing entry. uniqueErrorCount
			// stays the same.
			if (this.errs.containsKey(msg)) {
				final UniqueError uniqueError = this.errs.get(msg);
				// The count stops at Integer.MAX_VALUE instead of wrapping to a negative number.
				if (uniqueError.getCount() < Integer.MAX_VALUE) {
					uniqueError.setCount(uniqueError.getCount() + 1);
				}
			} else {
				// Counted even when the map is full. With 25 distinct messages, uniqueErrorCount
				// is 25 but only 20 entries are kept. A message that was dropped never enters the
				// map, so each repeat of it counts as new again.
				this.uniqueErrorCount++;
				if (this.errs.size() < 20) {
					// New entries are always tagged "sync", whatever isSync was.
					final UniqueError error = new UniqueError("sync", msg);
					this.errs.put(msg, error);
				}
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Sets error count to zero, clears the collected errors and resets the query counters.
	 * 
	 * @param durationOfSift the duration of sift
	 */
	final void successfulSync(final Duration durationOfSift) {
		// One write lock covers the whole reset, so no safeInsert can fall between zeroing the
		// count and clearing the map.
		this.lock.writeLock().lock();
		try {
			this.uniqueErrorCount = 0;
			this.syncStatus.successfulSync();
			this.errs.clear();
			this.directoryQueryResult.resetCounters();
		} finally {
			this.lock.writeLock().unlock();
		}
	}
}
