/*
 * PING event that adds an id string to the source; the constructor fixes the kind, so callers
 * cannot choose another.
 */
package com.talvalor.ldc.connector.event;

public class PingConnectorEvent extends ConnectorEvent {
	private static final long serialVersionUID = -8804201020674107087L;
	
	private final String id;
	
	public PingConnectorEvent(final Object eventSource, final String id) {
		super(ConnectorEvent.Type.PING, eventSource);
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}
}
