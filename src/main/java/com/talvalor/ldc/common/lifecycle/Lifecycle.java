package com.talvalor.ldc.common.lifecycle;

/**
 * Manage the start/stop of objects and report whether they have moved
 * to the started/running state.
 *
 */
public interface Lifecycle {
    public void start() throws LifecycleException;
    public void stop() throws LifecycleException;
    /**
     * isStarted reports the started state, and isAlive reports whether the object is running.
     */
    public boolean isStarted();
    public boolean isAlive();
}
