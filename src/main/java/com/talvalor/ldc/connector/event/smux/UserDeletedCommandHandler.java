/*
 * Handles a user-deleted notification. After checking the command type it fetches the API key from
 * the configuration and decrypts the external-id and dn payload fields with that key and the
 * command's iv. It sends a UserDeletedConnectorEvent with the decrypted values to the listener.
 * The reply carries the command id and OK once the event is sent. It carries ERROR with the
 * exception message when the configuration cannot be obtained, and that failure is also reported
 * as an error to the shared health report.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.UserDeletedConnectorEvent;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.util.EncodingUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDeletedCommandHandler implements CommandHandler {

	// logger
	private static final Logger LOGGER = LoggerFactory.getLogger(UserDeletedCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;
	private final ConnectorEventListener connectorEventListener;
	private final ServiceProvider serviceProvider;

	/**
	 * All three collaborators must be non-null, otherwise construction fails with
	 * CommandHandlerException.
	 */
	public UserDeletedCommandHandler(LdapConnectorStatus connectorStatus,
			ConnectorEventListener connectorEventListener,
			ServiceProvider serviceProvider)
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


		LOGGER.info("Received CommandType=" + commandType);

		if (!commandType.equals(CommandType.USER_DELETED)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}


		LOGGER.debug("Handling CommandType=" + commandType);

		// get the id
		String id = command.getString("id");

		// build the response
		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id);

		// Only ServiceProviderException is caught here. A missing iv, external-id or dn key makes
		// getString throw a JSONException, which escapes handle without a reply.
		try {
			// Get the configuration
			Configuration config = serviceProvider.getConfiguration();

			// Get the API key
			String apiKey = config.getApiConfiguration().getApiKey();

			// Get the various pieces of information
			String iv = command.getString("iv");
			// Unlike set-user-status, both identifiers are decrypted here and both are required,
			// each using the same IV.
			String externalId = EncodingUtils.decrypt256(apiKey, iv, command.getString("external-id"));
			String userDN = EncodingUtils.decrypt256(apiKey, iv, command.getString("dn"));

			// notify listeners
			UserDeletedConnectorEvent event = new UserDeletedConnectorEvent(this, id, externalId, userDN);
			connectorEventListener.send(event);
			// OK is set only after send returns, so an exception from the listener propagates and
			// no reply is returned.
			response.put("result", CommandResult.OK.toString());
		} catch (ServiceProviderException e) {
			LOGGER.error("Error getting Configuration", e);
			HealthReport.getInstance().getCommandHandlerHealth().reportError("Error getting Configuration: "+e.getMessage());
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", e.getMessage());
		}

		LOGGER.debug("returning response=" + response);
		return response;
	}

}
