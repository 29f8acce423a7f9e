/*
 * Handles an update-users command. Once the type is confirmed as UPDATE_USERS, it sends an
 * UpdateUsersConnectorEvent carrying the command id to the event listener. It then returns a reply
 * with the response name, the same id and result OK. The OK is fixed once the event is dispatched,
 * so it acknowledges the command without reporting any outcome from the listener.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.UpdateUsersConnectorEvent;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateUsersCommandHandler implements CommandHandler {

	// logger
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateUsersCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;
	private final ConnectorEventListener connectorEventListener;


	/**
	 * Null collaborators are rejected at construction with CommandHandlerException.
	 */
	public UpdateUsersCommandHandler(LdapConnectorStatus connectorStatus,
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
	public JSONObject handle(CommandType commandType, JSONObject command)
			throws CommandHandlerException {

		if (commandType == null) {
			throw new CommandHandlerException("CommandType is null");
		}

		if (command == null) {
			throw new CommandHandlerException("The JSONObject command is null");
		}


		// Receipt is logged at info level here, while this handler's other messages log at debug.
		LOGGER.info("Received CommandType=" + commandType);

		if (!commandType.equals(CommandType.UPDATE_USERS)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}


		LOGGER.debug("Handling CommandType=" + commandType);

		// get the id
		String id = command.getString("id");

		// notify listeners
		UpdateUsersConnectorEvent event = new UpdateUsersConnectorEvent(this, id);
		// An exception from send escapes handle, so the caller gets no reply, and the same holds
		// for a missing "id" key.
		connectorEventListener.send(event);

		// returning the update_users response
		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id).put("result",
				CommandResult.OK.toString());

		LOGGER.debug("returning response=" + response);
		return response;
	}

}
