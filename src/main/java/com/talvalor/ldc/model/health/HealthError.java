/*
 * Holds a message name and how many times it was reported; the count starts at zero.
 */
package com.talvalor.ldc.model.health;

public class HealthError {
	protected final String name;
	protected int count;
	
	public HealthError(final String name) {
		this.name = name;
	}
	
	public void increaseCount() {
		count++;
	}
	
	public String getName() {
		return name;
	}
	
	public int getCount() {
		return this.count;
	}
}
