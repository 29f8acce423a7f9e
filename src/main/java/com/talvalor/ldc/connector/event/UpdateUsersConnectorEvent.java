/*
 * Event of type UPDATE_USERS that carries its source and an id string; getId returns the id as
 * passed.
 */
package com.talvalor.ldc.connector.event;

public class UpdateUsersConnectorEvent extends ConnectorEvent {

	private static final long serialVersionUID = -8804201020674107087L;

	private final String id;

	public UpdateUsersConnectorEvent(final Object eventSource, final String id) {
		super(ConnectorEvent.Type.UPDATE_USERS, eventSource);
		this.id = id;
	}

	public String getId() {
		return this.id;
	}
}
