/*
 * Carries an event raised inside the connector, pairing a kind from the nested enum with the
 * object that raised it, which EventObject keeps as the source. Subclasses in this package fix the
 * kind in their constructors and add their own payload fields.
 */
package com.talvalor.ldc.connector.event;

import java.util.EventObject;

public class ConnectorEvent extends EventObject {
	private static final long serialVersionUID = 6366832917385112482L;

	/**
	 * Each constant keeps a readable description returned by getDescription, for example STOP
	 * gives the text about a stop (exit) request.
	 */
	public enum Type {
		AUTH_REQ("A User authentication request was received"),
		USER_SET_STATUS("A User set account status request was received"),
		PWDCHANGE_REQ("A User password change request was received"),
		PWDRESET_REQ("A User password reset request was received"),
		RELOADED_CONFIG("The connector Configuration was reloaded"),
		PING("A ping message was received"),
		SERVER_CONNECTED("An server_connected request was received"),
		SYNCHRONIZE_USERS("A synchronize_users request was received"),
		USER_DELETED("A user_deleted request was received"),
		UPDATE_USERS("A update_users request was received"),
		DELETE_USER("A delete_user request was received"),
		PROMOTE("A promote request was received"),
		DEMOTE("A demote request was received"),
		STOP("A connector stop (exit) request was received"),
		;
		
		private final String description;
		
		Type(final String description) {
			this.description = description;
		}
		
		public String getDescription() {
			return this.description;
		}
	}
	
	private final Type eventType;
	
	public ConnectorEvent(final Type eventType, final Object eventSource) {
		// EventObject rejects a null source with IllegalArgumentException, so every event needs a
		// non-null source.
		super(eventSource);
		this.eventType = eventType;
	}
	
	public Type getType() {
		return this.eventType;
	}
}
