package com.talvalor.ldc.health;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;

/**
 * The HealthServiceManager defines the interface for managing Health Report
 * and sending it to OneLogin Cloud 
 */
public interface HealthServiceManager extends Lifecycle, Runnable {

    /**
     * Enqueues a ConnectorEvent with the control thread.
     *
     * @param event  an non-null ConnectorEvent
     */
	void enqueue(ReloadedConfigConnectorEvent event);

    /**
     * Sends the health report to OneLogin
     */
	void sendHealthReport();
	
    /**
     * Free resources, called when this instance is destroyed
     */
	void destroy();

}
