/*
 * Event of type USER_SET_STATUS that carries an id, a username and an account status string. The
 * constructor stores all three unchanged, with no checks, and the getters return them as given.
 */
package com.talvalor.ldc.connector.event;

public class UserSetStatusConnectorEvent extends ConnectorEvent {

	private static final long serialVersionUID = 590426587728530793L;

	private final String id;
	private final String username;
	private final String accountStatus;

	public UserSetStatusConnectorEvent(final Object eventSource, final String id, final String username, final String accountStatus) {
		super(ConnectorEvent.Type.USER_SET_STATUS, eventSource);
		this.id = id;
		this.username = username;
		this.accountStatus = accountStatus;
	}

	public String getId() {
		return this.id;
	}

	public String getUsername() {
		return this.username;
	}

	public String getAccountStatus() {
		return this.accountStatus;
	}
}
