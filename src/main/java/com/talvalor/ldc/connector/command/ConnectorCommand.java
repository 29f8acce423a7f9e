/*
 * Wraps a single command type sent to a running connector; the type is fixed at construction and
 * read back through getType. The nested enum names every command kind, each constant built with a
 * short text label.
 */
package com.talvalor.ldc.connector.command;

/**
 * A command sent from the OneLogin service to a running connector instance.
 */
public class ConnectorCommand {
	/**
	 * Set once by the constructor and never changed; nothing checks the argument, so it can be
	 * null.
	 */
	private final Type connectorCommandType;
	
	/**
	 * Listed command kinds, each with a label of the form "name: meaning".
	 */
	public enum Type {
		AUTH_REQ("auth_req: request from OneLogin to authenticate the user"),
		DEMOTE("demote: demote the connector to warm stand-by state"),
		PWDCHANGE_REQ("pwdchange_req: require the user to change password"),
		PING("ping: tell the OneLogin connector manager this connector is alive"),
		SERVER_CONNECTED("server_connected: connection to OneLogin server was successful"),
		PROMOTE("promote: promote the connector to primary state"),
		PWDRESET_REQ("pwdreset: the user reset the account password"),
		USER_SET_STATUS_REQ("user_set_status_req: TODO"),
		SYNCHRONIZE_USERS("synchronize_users: start synchronizing user account data"),
		UPDATE_USERS("update_users: TODO"),
		USER_DELETED("user_deleted: a user was deleted and should be deleted in the local directory"),
		STATUS_REPORT_REQ("status_report_req: report status information to the OneLogin connector service"),
		SET_LOG_LEVEL("set_log_level: set the connector logging level"),
		RELOAD_CONFIG("reload_config: reload the connector configuration"),
		HEALTH_CHECK_REQ("health_check_req: return connector health information to OneLogin"),
		;

		Type(final String description) {
			
		}
	}
	
	/**
	 * Stores the given type as is.
	 */
	public ConnectorCommand(final Type connectorCommandType) {
		this.connectorCommandType = connectorCommandType;
	}
	
	public Type getType() {
		return connectorCommandType;
	}	
}
