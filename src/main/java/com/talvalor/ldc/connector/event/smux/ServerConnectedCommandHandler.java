/*
 * Answers a server-connected command. It validates the arguments, notifies the event listener with
 * the command id, then tests the LDAP connection pool through the service provider. It builds a
 * JSON reply carrying the command's response name and the same id. The result is OK with the LDAP
 * server address when the pool test passes. Otherwise it is ERROR with the connector status reason
 * code, and a warning also goes to the shared health report.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.ServerConnectedConnectorEvent;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectedCommandHandler implements CommandHandler {

	// logger
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerConnectedCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;
	private final ConnectorEventListener connectorEventListener;
	private final ServiceProvider serviceProvider;

	/**
	 * Each of the three collaborators must be non-null, so a missing one fails construction with
	 * CommandHandlerException instead of causing a NullPointerException later in handle.
	 */
	public ServerConnectedCommandHandler(LdapConnectorStatus connectorStatus,
			ConnectorEventListener connectorEventListener, ServiceProvider serviceProvider)
			throws CommandHandlerException {

		if (connectorStatus == null) {
			throw new CommandHandlerException("null LdapConnectorStatus");
		}

		if (connectorEventListener == null) {
			throw new CommandHandlerException("null ConnectionEventListener");
		}

		if (serviceProvider == null) {
			throw new CommandHandlerException("null ServiceProvider");
		}

		this.connectorStatus = connectorStatus;
		this.connectorEventListener = connectorEventListener;
		this.serviceProvider = serviceProvider;
	}


	@Override
	public JSONObject handle(CommandType commandType, JSONObject command)
			throws CommandHandlerException {

		if (commandType == null) {
			throw new CommandHandlerException("CommandType is null");
		}

		if (command == null) {
			throw new CommandHandlerException("The JSONObject command is null");
		}


		LOGGER.debug("Received CommandType=" + commandType);

		// Only SERVER_CONNECTED is accepted, and any other type is rejected with an exception
		// instead of a JSON reply.
		if (!commandType.equals(CommandType.SERVER_CONNECTED)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}

		LOGGER.debug("Handling CommandType=" + commandType);

		// get the id
		String id = command.getString("id");

		// notify listeners
		ServerConnectedConnectorEvent event = new ServerConnectedConnectorEvent(this, id);
		// Listeners are notified before the pool test, so they hear of the connection whatever the
		// test's outcome.
		connectorEventListener.send(event);

		// returning the server_connected response

		boolean connected = false;
		// connected starts false, so a ServiceProviderException while fetching the auth service
		// leaves the reply on the ERROR branch, and the exception itself is only logged at debug
		// level.
		try {
			connected = serviceProvider.getLdapAuthService().testLdapPool();
		} catch (ServiceProviderException e) {
			LOGGER.debug("pwd-reset: Error testing LDAP connection:", e);
		}

		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id);

		if (connected) {
			LOGGER.debug("returning server_connected response: OK=" + CommandResult.OK.toString());
			response.put("result", CommandResult.OK.toString());
			response.put("reason", "Connected to: " + connectorStatus.getLdapServerIPAddress());
		}
		else {
			String message = String.format("returning server_connected response: ERROR=%s, reason code=%s", CommandResult.ERROR.toString(), connectorStatus.getConnectionErrorReasonCode());
			LOGGER.debug(message);

			HealthReport.getInstance().getCommandHandlerHealth().reportWarning(message);

			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", connectorStatus.getConnectionErrorReasonCode());
		}

		LOGGER.debug("returning response=" + response);
		return response;
	}

}
