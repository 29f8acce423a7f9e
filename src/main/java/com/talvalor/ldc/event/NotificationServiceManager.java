/*
 * The contract for a runnable, lifecycle-managed service that takes connector reload and demote
 * events and queues NotificationEvents for delivery, with shortcuts for start and stop notices.
 */
package com.talvalor.ldc.event;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.connector.event.DemoteConnectorEvent;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;

public interface NotificationServiceManager extends Lifecycle, Runnable {

    public void enqueue(ReloadedConfigConnectorEvent event);

    public void enqueue(DemoteConnectorEvent event);

    public void sendEvent(NotificationEvent event);

    public void sendStartEvent();
    public void sendStopEvent();
    public void destroy();
}
