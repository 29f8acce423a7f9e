package com.talvalor.ldc.ldap;

/**
 * This simple class holds the state of a cancel flag.
 */
public class CancelFlag {

    /**
     * Starts uncancelled; nothing in this class sets it back once cancel() runs.
     */
    private volatile boolean cancelled = false;

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}
