/*
 * Event of kind DELETE_USER that carries the user to remove as three strings: an id, an external
 * id and a distinguished name, each read through its own getter.
 */
package com.talvalor.ldc.connector.event;

public class DeleteUserConnectorEvent  extends ConnectorEvent {
	private static final long serialVersionUID = 590426587728530793L;

	private final String id;
	private final String externalId;
	private final String userDN;
	
	public DeleteUserConnectorEvent(
			final Object eventSource, 
			final String id, 
			final String externalId,
			final String userDN
	) {
		// The kind is fixed here, so callers pass only the source and the user identifiers.
		super(ConnectorEvent.Type.DELETE_USER, eventSource);
		this.id = id;
		this.externalId = externalId;
		this.userDN = userDN;
	}

	public String getId() {
		return this.id;
	}
	
	public String getExternalId() {
		return this.externalId;
	}
	
	public String getDN() {
		return this.userDN;
	}
}
