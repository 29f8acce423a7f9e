/*
 * Answers a PROMOTE command by reading the "id" and "token" fields and passing both to the event
 * listener in a PromoteConnectorEvent. It then returns a JSON reply with the response name, the id
 * and an OK result; unlike the ping reply, this one carries no profile.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.PromoteConnectorEvent;
import com.talvalor.ldc.util.StringUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromoteCommandHandler implements CommandHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(PromoteCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;

	private final ConnectorEventListener connectorEventListener;

	/**
	 * Both collaborators are required; a null one makes construction throw
	 * CommandHandlerException.
	 */
	public PromoteCommandHandler(LdapConnectorStatus connectorStatus, ConnectorEventListener connectorEventListener)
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

		// The type is logged at info level before it is checked, so an unsupported type still
		// leaves a trace in the log.
		LOGGER.info("Received CommandType=" + commandType);
		// The payload carries a "token" field, so it is logged only after passing through
		// StringUtils.maskTokenInJson.
		LOGGER.debug("JSONObject=" + StringUtils.maskTokenInJson(command.toString()));

		if (!commandType.equals(CommandType.PROMOTE)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}

		LOGGER.debug("Handling CommandType=" + commandType);

		String id = command.getString("id");
		// Both fields are required. getString throws JSONException if either is missing, and it
		// does so before any event is sent or any reply is built.
		String token = command.getString("token");

		PromoteConnectorEvent event = new PromoteConnectorEvent(this, id, token);

		connectorEventListener.send(event);

		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id).put("result",
				CommandResult.OK.toString());

		LOGGER.debug("returning response=" + response);

		return response;
	}

}
