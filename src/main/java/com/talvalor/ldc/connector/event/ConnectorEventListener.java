/*
 * Callback through which producers hand connector events on for delivery.
 */
package com.talvalor.ldc.connector.event;

public interface ConnectorEventListener {
	void send(ConnectorEvent event);
}
