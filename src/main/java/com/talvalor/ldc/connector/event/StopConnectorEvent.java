/*
 * STOP event with no payload beyond its source, used to ask the connector to exit.
 */
package com.talvalor.ldc.connector.event;

public class StopConnectorEvent extends ConnectorEvent {
	private static final long serialVersionUID = 3495404363347800553L;

	public StopConnectorEvent(final Object eventSource) {
		super(ConnectorEvent.Type.STOP, eventSource);
	}
}
