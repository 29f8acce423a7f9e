package com.talvalor.ldc.model;

/**
 * Encapsulates the notion of a long running task that can be cancelled 
 *
 */
public interface Task extends Cancelable, Runnable {
}
