package com.talvalor.ldc.sync;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.User;

/**
 * LdapProvisioningWorkerService defines worker threads responsible for changing users in the LDAP directory.
 * Users are queued for ADD, MODIFY and DELETE.
 *
 */
public interface LdapProvisioningWorkerService extends Lifecycle, Runnable {

    /**
     * Enqueues a new User record to the provisioning ADD queue.
     *
     * @param user User to be added to LDAP.
     * @throws UserSyncServiceException if the User cannot be enqueued.
     */
    void queueForAdd(final User user) throws UserSyncServiceException;

    /**
     * Enqueues a user which has been modified in OneLogin to the provisioning UPDATE queue.
     *
     * @param user User to be updated in LDAP.
     * @throws UserSyncServiceException if the User cannot be enqueued.
     */
    void queueForModify(final User user) throws UserSyncServiceException;

    /**
     * Enqueues a SyncUser to the provisioning DELETE queue.
     *
     * @param syncUser SyncUser to be deleted from LDAP.
     * @throws UserSyncServiceException if the SyncUser cannot be enqueued.
     */
    void queueForDelete(final SyncUser syncUser) throws UserSyncServiceException;

    /**
     * Returns all three queue sizes for monitoring.
     *
     * @return ProvisioningQueueSizes object containing current queue sizes.
     */
    ProvisioningQueueSizes getQueueSizes();

    /**
     * Returns a boolean value indicating whether or not the provisioning worker threads are
     * still running (TRUE) or have completed/shut down (FALSE).
     *
     * @return true if workers are still running.
     */
    boolean isWorkersStillRunning();

    /**
     * Clears all provisioning queues.
     */
    void clearQueues();
}
