/*
 * Carries the id and token of a PROMOTE connector event, with the object that raised it. The
 * constructor fixes the type and stores both values unchecked.
 */
package com.talvalor.ldc.connector.event;

public class PromoteConnectorEvent extends ConnectorEvent {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String token;

	public PromoteConnectorEvent(final Object eventSource, final String id, final String token) {
		super(ConnectorEvent.Type.PROMOTE, eventSource);
		this.id = id;
		this.token = token;
	}

	public String getId() {
		return this.id;
	}

	public String getToken() {
		return this.token;
	}
}
