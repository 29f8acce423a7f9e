/*
 * Carries the id and username of an AUTH_REQ connector event, together with the object that raised
 * it. Both values are kept as given, unchecked.
 */
package com.talvalor.ldc.connector.event;

public class AuthReqConnectorEvent extends ConnectorEvent {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String username;

	public AuthReqConnectorEvent(final Object eventSource, final String id, final String username) {
		super(ConnectorEvent.Type.AUTH_REQ, eventSource);
		this.id = id;
		this.username = username;
	}

	public String getId() {
		return this.id;
	}

	public String getUsername() {
		return this.username;
	}
}
