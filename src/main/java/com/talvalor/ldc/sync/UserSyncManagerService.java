package com.talvalor.ldc.sync;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.connector.event.DeleteUserConnectorEvent;
import com.talvalor.ldc.connector.event.DemoteConnectorEvent;
import com.talvalor.ldc.connector.event.PromoteConnectorEvent;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;
import com.talvalor.ldc.connector.event.SynchronizeUsersConnectorEvent;
import com.talvalor.ldc.connector.event.UpdateUsersConnectorEvent;
import com.talvalor.ldc.connector.event.UserDeletedConnectorEvent;

/**
 * <p>A manager of everything related with the life of the user synchronization process.
 * <p>It provides the guiding interface for other classes to interact with the main user synchronization process.
 * 
 */
public interface UserSyncManagerService extends Lifecycle, Runnable
{
    /**
     * <p>Adds in the queue the specified event.
     * 
     * @param event Object that represents the celebrated event in form of state transfer information.
     */
	public void enqueue(ReloadedConfigConnectorEvent event);


    /**
     * <p>Adds in the queue the specified event.
     * 
     * @param event Object that represents the celebrated event in form of state transfer information.
     */
	public void enqueue(SynchronizeUsersConnectorEvent event);

    /**
     * <p>Adds in the queue the specified event.
     * 
     * @param event Object that represents the celebrated event in form of state transfer information.
     */
	public void enqueue(UpdateUsersConnectorEvent event);

    /**
     * <p>Adds in the queue the specified event.
     * 
     * @param event Object that represents the celebrated event in form of state transfer information.
     */
	public void enqueue(UserDeletedConnectorEvent event);

	/**
     * <p>Adds in the queue the specified event.
     * 
     * @param event Object that represents the celebrated event in form of state transfer information.
     */
	public void enqueue(DeleteUserConnectorEvent event);

	/**
	 * Adds the specified promote event to the queue, like the other enqueue overloads; callers
	 * pick the overload by event type.
	 */
	public void enqueue(PromoteConnectorEvent event);

	/**
	 * Adds the specified demote event to the queue.
	 */
	public void enqueue(DemoteConnectorEvent event);
	
	/**
	 * Cancel all Tasks that are queued or running
	 */
	public void destroy();
}
