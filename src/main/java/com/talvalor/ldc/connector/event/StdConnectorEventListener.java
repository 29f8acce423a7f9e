/*
 * Listener that forwards each non-null event into the queue given at construction; whoever
 * consumes that queue handles delivery.
 */
package com.talvalor.ldc.connector.event;

public class StdConnectorEventListener implements ConnectorEventListener {
	private final ConnectorEventQueue eventQueue;
	
	public StdConnectorEventListener(final ConnectorEventQueue eventQueue) {
		this.eventQueue = eventQueue;
	}
	
	@Override
	public void send(ConnectorEvent connectorEvent) {
        // Null events are dropped quietly instead of reaching the queue.
        if (connectorEvent == null) {
            return;
        }
        this.eventQueue.put(connectorEvent);
    }
}
