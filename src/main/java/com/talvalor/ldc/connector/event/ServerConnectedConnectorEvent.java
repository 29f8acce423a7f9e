/*
 * SERVER_CONNECTED event that adds an id string to the source; the kind is set by the constructor
 * and cannot change.
 */
package com.talvalor.ldc.connector.event;

public class ServerConnectedConnectorEvent extends ConnectorEvent {
	private static final long serialVersionUID = -987487783173158530L;

	private final String id;
	
	public ServerConnectedConnectorEvent(final Object eventSource, final String id) {
		super(ConnectorEvent.Type.SERVER_CONNECTED, eventSource);
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
}
