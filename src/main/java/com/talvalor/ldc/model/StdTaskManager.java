/*
 * Holds tasks in a synchronized set; add and remove ignore null. getAll returns a copy, and
 * cancelAll cancels from that copy, so a task that removes itself while it is being cancelled does
 * not disturb the loop.
 */
package com.talvalor.ldc.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Default implementation for TaskManager interface
 *
 */
public class StdTaskManager implements TaskManager {
	
	/**
	 * Set of Tasks managed
	 */
	final private Set<Task> taskSet = Collections.synchronizedSet(new HashSet<Task>());

	@Override
	public void add(Task task) {
		if (task == null) {
			return;
		}
		taskSet.add(task);
	}

	@Override
	public void remove(Task task) {
		if (task == null) {
			return;
		}
		taskSet.remove(task);
	}

	@Override
	public Set<Task> getAll() {
		// Copying iterates the set, and iterating a synchronized set needs its lock held.
		synchronized (taskSet) {
			return new HashSet<Task> (taskSet);
		}
	}

	@Override
	public void cancelAll() {
		Iterator<Task> iterator = getAll().iterator();
		while (iterator.hasNext()) {
			Task task = iterator.next();
			task.cancel();
		}
	}
}
