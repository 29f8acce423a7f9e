package com.talvalor.ldc.model;

/**
 * A cancelable object
 *
 */
public interface Cancelable {
	
	/**
	 * Cancels the object
	 */
	public void cancel();
}
