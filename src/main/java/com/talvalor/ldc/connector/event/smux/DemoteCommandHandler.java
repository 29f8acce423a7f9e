/*
 * Turns a demote command into a DemoteConnectorEvent carrying the request id and "token", sends it
 * to the connector listener, and replies ok with the echoed id. Both fields are required. The
 * reply depends on the listener only in that send must return without throwing.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.DemoteConnectorEvent;
import com.talvalor.ldc.util.StringUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoteCommandHandler implements CommandHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(DemoteCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;
	private final ConnectorEventListener connectorEventListener;

	public DemoteCommandHandler(LdapConnectorStatus connectorStatus,
								ConnectorEventListener connectorEventListener) throws CommandHandlerException {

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
		LOGGER.info("Received CommandType=" + commandType);
		// Masked because the payload carries a token.
		LOGGER.debug("JSONObject=" + StringUtils.maskTokenInJson(command.toString()));

		if (!commandType.equals(CommandType.DEMOTE)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}

		LOGGER.debug("Handling CommandType=" + commandType);

		String id = command.getString("id");
		// getString throws an unchecked JSONException if either field is missing, before any event
		// is sent.
		String token = command.getString("token");

		DemoteConnectorEvent event = new DemoteConnectorEvent(this, id, token);
		connectorEventListener.send(event);
		// For example, {"cmd":"demote_rsp","id":<request id>,"result":"ok"}.
		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id).put("result", CommandResult.OK.toString());
		LOGGER.debug("returning response=" + response);
		return response;
	}

}
