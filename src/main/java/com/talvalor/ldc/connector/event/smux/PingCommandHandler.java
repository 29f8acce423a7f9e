/*
 * Answers a PING command. It first checks that both arguments are non-null and that the type is
 * PING, then reads the command's "id". It sends a PingConnectorEvent with that id to the event
 * listener and returns a JSON reply that echoes the id along with the connector profile and an OK
 * result.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.PingConnectorEvent;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingCommandHandler implements CommandHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(PingCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;

	private final ConnectorEventListener connectorEventListener;

	/**
	 * Both collaborators are required, so a null one fails construction with
	 * CommandHandlerException rather than failing later inside handle.
	 */
	public PingCommandHandler(LdapConnectorStatus connectorStatus, ConnectorEventListener connectorEventListener)
			throws CommandHandlerException {
		if (connectorStatus == null) {
			throw new CommandHandlerException("null LdapConnectorStatus");
		}
		if (connectorEventListener == null) {
			throw new CommandHandlerException("null ConnectionEventListener");
		}
		this.connectorStatus = connectorStatus;
		this.connectorEventListener = connectorEventListener;
	}

	@Override
	public JSONObject handle(CommandType commandType, JSONObject command) throws CommandHandlerException {

		if (commandType == null) {
			throw new CommandHandlerException("CommandType is null");
		}

		if (command == null) {
			throw new CommandHandlerException("The JSONObject command is null");
		}

		LOGGER.debug("Received CommandType=" + commandType);

		if (!commandType.equals(CommandType.PING)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}

		LOGGER.debug("Handling CommandType=" + commandType);

		// org.json's getString throws an unchecked JSONException when "id" is absent, so that case
		// leaves handle without being wrapped in CommandHandlerException.
		String id = command.getString("id");

		PingConnectorEvent event = new PingConnectorEvent(this, id);

		connectorEventListener.send(event);

		// The reply is built only after send returns normally, so its result is always OK. "cmd"
		// is set to the type's response name.
		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id)
				.put("profile", connectorStatus.getProfile()).put("result", CommandResult.OK.toString());

		LOGGER.debug("returning response=" + response);

		return response;
	}
}
