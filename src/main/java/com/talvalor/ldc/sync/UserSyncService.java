package com.talvalor.ldc.sync;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.model.User;

/**
 * A background service that interact with users.
 * 
 * <p>A background service that interact with users.
 * <ul>
 *   <li>Provide an update queue</li>
 *   <li>Push queue updates to LDAP using multiple threads</li>
 * </ul>
 * <p>Different internal threads is used to handle the synchronization. 
 * <p>The number of thread to use could be configure external. 
 * 
 */
public interface UserSyncService extends Lifecycle, Runnable
{
    /**
     * Add in the queue the specified user.
     * 
     * @param user Object that represents the user in form of state transfer information.
     * @throws UserSyncServiceException Exception specific to this library.
     */
	public void queueForAdd( User user ) throws UserSyncServiceException;

    /**
     * Add in the sync queue the specified user.
     * 
     * @param user Object that represents the user in form of state transfer information.
     * @throws UserSyncServiceException Exception specific to this library.
     */
    public void queueForDelete( User user ) throws UserSyncServiceException;

    /**
     * Add in the update queue the specified user.
     * 
     * @param user Object that represents the user in form of state transfer information.
     * @throws UserSyncServiceException Exception specific to this library.
     */
	public void queueForUpdate( User user ) throws UserSyncServiceException;
}
