package com.talvalor.ldc.model;

import java.util.Set;

/**
 * Interface for a class that manages Tasks
 *
 */
public interface TaskManager {

	/**
	 * Adds a Task to the list of Tasks managed
	 */
	public void add(Task task);
	
	/**
	 * Removes a Task from the list of Tasks managed.
	 * Do nothing if the Task is not managed
	 */
	public void remove(Task task);	
	
	/**
	 * Gets the list of Tasks managed
	 * @return the set of managed Tasks
	 */
	public Set<Task> getAll();
	
	/**
	 * Cancels all managed Tasks
	 */
	public void cancelAll();
}
