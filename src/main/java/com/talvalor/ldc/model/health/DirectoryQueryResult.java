package com.talvalor.ldc.model.health;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class DirectoryQueryResult is a class intended to report the health of the sync.
 * Each directory counter will be reported into this class.
 * 
 */
public class DirectoryQueryResult implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1582398586844242722L;
    
    /** The directory user count. */
    private AtomicInteger directoryUserCount;
    
    /** The created updated user count. */
    private AtomicInteger createdUpdatedUserCount;
    
    /** The moved or out of scope user count. */
    private AtomicInteger movedOrOutOfScopeUserCount;
    
    /** The deleted user count. */
    private AtomicInteger deletedDirectoryUserCount;
    
    /** The deleted onelogin user count. */
    private AtomicInteger deletedOneloginUserCount;
    
    /** The unaccounted One login user count. */
    private int unAccountedOneLoginUserCount;
    
	/**
	 * Instantiates a new directory query result.
	 */
	public DirectoryQueryResult() {
		// The per-user counters are atomic, so increments from several threads are not lost.
		// unAccountedOneLoginUserCount is a plain int that is only ever set as a whole.
		this.directoryUserCount = new AtomicInteger(0);
		this.createdUpdatedUserCount = new AtomicInteger(0);
		this.movedOrOutOfScopeUserCount = new AtomicInteger(0);
		this.deletedDirectoryUserCount = new AtomicInteger(0);
		this.deletedOneloginUserCount = new AtomicInteger(0);
		this.unAccountedOneLoginUserCount = 0;
	}

	/**
	 * Gets the number of users retrieved from the directory.
	 *
	 * @return the directory user count
	 */
	public final int getDirectoryUserCount() {
		return this.directoryUserCount.get();
	}

	/**
	 * Appends the value to the directory user count from the directory.
	 *
	 * @param value
	 *            the new value
	 */
	public final void addDirectoryUserCount(final int value) {
		// There is no range check. A negative value lowers the count.
		this.directoryUserCount.addAndGet(value);
	}
	
	/**
	 * Gets the created or updated user count.
	 *
	 * @return the created updated user count
	 */
	public final int getCreatedUpdatedUserCount() {
		return this.createdUpdatedUserCount.get();
	}

	/**
	 * Increments the count of created or updated.
	 */
	public final void incrementCreatedUpdatedUserCount() {
		this.createdUpdatedUserCount.incrementAndGet();
	}
	
	/**
	 * The amount of users no longer within scope (moved out of directory) or are on the micro-deleted list.
	 * 
	 * @return the moved or out of scope user count
	 */
	public final int getMovedOrOutOfScopeUserCount() {
		return this.movedOrOutOfScopeUserCount.get();
	}

	/**
	 * Increments the count of users no longer within scope (moved out of directory) or are on the micro-deleted list.
	 */
	public final void incrementMovedOrOutOfScopeUserCount() {
		this.movedOrOutOfScopeUserCount.incrementAndGet();
	}

	/**
	 * Un accounted for one login users. Potential amount of users that need to be deleted. Accounted for =
	 * DirectoryUserCount + DeletedDirectoryUserCount + DeletedOneloginUserCount
	 * 
	 * @return the un account one login user count
	 */
	public final int getUnAccountedOneLoginUserCount() {
		return this.unAccountedOneLoginUserCount;
	}
	
	/**
	 * Sets un accounted for one login users.
	 *
	 * @param value
	 *            the new un account one login user count
	 */
	public final void setUnAccountedOneLoginUserCount(final int value) {
		// Stored as given, with no synchronization. This class never derives it. By the formula in
		// the getter doc, 90 directory users, 4 deleted directory users and 1 deleted OneLogin
		// user give 95 accounted-for users.
		this.unAccountedOneLoginUserCount = value;
	}

	/**
	 * Gets the deleted user count from directory.
	 * Deleted directory users are users that have been sufficiently removed from the directory.
	 * They are expected to be deleted.
	 *
	 * @return the deleted directory user count
	 */
	public final int getDeletedDirectoryUserCount() {
		return this.deletedDirectoryUserCount.get();
	}

	/**
	 * Increments the count of deleted directory users.
	 */
	public final void incrementDeletedDirectoryUserCount() {
		this.deletedDirectoryUserCount.incrementAndGet();
	}
	
	/**
	 * Gets the deleted onelogin user count.
	 *
	 * @return the deleted onelogin user count
	 */
	public final int getDeletedOneloginUserCount() {
		return this.deletedOneloginUserCount.get();
	}
	
	/**
	 * Increments the count of deleted onelogin users.
	 */
	public final void incrementDeletedOneloginUserCount() {
		this.deletedOneloginUserCount.incrementAndGet();
	}
	
	/**
	 * Resets user counters.
	 */
	public final void resetCounters() {
		// Each counter is zeroed on its own, so the six stores are not one atomic step. An
		// increment that runs at the same time may land before or after its counter is cleared.
		this.directoryUserCount.set(0);
		this.createdUpdatedUserCount.set(0);
		this.movedOrOutOfScopeUserCount.set(0);
		this.deletedDirectoryUserCount.set(0);
		this.deletedOneloginUserCount.set(0);
		this.unAccountedOneLoginUserCount = 0;
	}
}
