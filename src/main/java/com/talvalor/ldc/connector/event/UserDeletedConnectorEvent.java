/*
 * Event of type USER_DELETED that carries an id, an external id and a user distinguished name.
 * Each value is stored exactly as passed, null included; getDN returns the userDN argument.
 */
package com.talvalor.ldc.connector.event;

public class UserDeletedConnectorEvent extends ConnectorEvent {

	private static final long serialVersionUID = 590426587728530793L;

	private final String id;
	private final String externalId;
	private final String userDN;

	public UserDeletedConnectorEvent(final Object eventSource, final String id, final String externalId, final String userDN) {
		super(ConnectorEvent.Type.USER_DELETED, eventSource);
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
