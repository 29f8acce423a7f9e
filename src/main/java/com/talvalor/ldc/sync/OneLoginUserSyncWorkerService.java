package com.talvalor.ldc.sync;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.User;

/**
 * OneLoginUserSyncWorkerService defines worker threads responsible for changing users in
 * the OneLogin directory. Users are queued for ADD, UPDATE, DELETE, and DELETE-UNSELECTED.
 *
 */
public interface OneLoginUserSyncWorkerService extends Lifecycle, Runnable {

    /**
     * Enqueues a new User record to be added to OneLogin. Call this method when a new LDAP User
     * is identified.
     *
     * @param user User to be added to OneLogin.
     * @throws UserSyncServiceException if the User cannot be enqueued.
     */
    public void queueForAdd(final User user) throws UserSyncServiceException;

    /**
     * Enqueues a User whose attributes have changed in the LDAP directory. Call
     * this method when an existing LDAP User has been modified.
     *
     * @param user User to be UPDATED within the OneLogin platform.
     * @throws UserSyncServiceException if the User cannot be enqueued.
     */
    public void queueForUpdate(final User user) throws UserSyncServiceException;

    /**
     * Enqueues a User to be DELETEd from the OL platform.
     *
     * @param syncUser SyncUser to be removed from OneLogin.
     * @throws UserSyncServiceException if the SyncUser cannot be enqueued.
     */
    public void queueForDelete(final SyncUser syncUser) throws UserSyncServiceException;

    /**
     * Enqueues a user which is no longer selected by the directory query
     * for removal from the OneLogin platform.
     *
     * @param syncUser SyncUser to be removed from OneLogin.
     * @throws UserSyncServiceException if the SyncUser cannot be enqueued.
     */
    public void queueUnselectedForDelete(final SyncUser syncUser) throws UserSyncServiceException;

    /**
     * Returns queue sizes for all four queues owned by this class
     * for monitoring.
     *
     * @return OneLoginQueueSizes object containing current OneLogin queue sizes.
     */
    public OneLoginQueueSizes getOneLoginQueueSizes();

    /**
     * Returns a boolean value indicating whether or not the worker
     * services are still running (TRUE) or have completed/shut down (FALSE).
     *
     * @return true if workers are still running.
     */
    public boolean isWorkersStillRunning();

    /**
     * Clears all OneLogin Worker Service queues.
     */
    public void clearQueues();

    /**
     * Starts OneLogin queue worker threads.
     */
    public void runWorkers();
}
