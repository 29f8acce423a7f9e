package com.talvalor.ldc.sync;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.connector.event.UpdateUsersConnectorEvent;

/**
 * <p>An implementation of this interface must process asychronously all events in the queue.
 * <p>The events are consumed using the {@link #run()} method.
 * 
 */
public interface UserSyncEventHandlerService extends Lifecycle, Runnable
{
    /**
     * Add in the queue the specified event.
     * 
     * @param event Object that represents the celebrated event in form of state transfer information.
     * @throws UserSyncServiceException Exception specific to this library.
     */
	public void enqueue( UpdateUsersConnectorEvent event ) throws UserSyncServiceException;
}
