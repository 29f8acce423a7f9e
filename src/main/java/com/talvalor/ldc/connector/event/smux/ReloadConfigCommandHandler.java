/*
 * Handles a RELOAD_CONFIG command. It takes the ConfigurationService from the ServiceProvider,
 * asks it to reload, and sends a ReloadedConfigConnectorEvent carrying the reloaded Configuration
 * to the listener. The reply is OK after the event is sent. Otherwise the result is ERROR, and the
 * reason is a text message rather than a numeric code; the same text also goes to the
 * HealthReport. Unlike the password handlers, this one writes a log line only when the service is
 * missing, and neither exception branch logs anything.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationService;
import com.talvalor.ldc.config.ConfigurationServiceException;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadConfigCommandHandler implements CommandHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReloadConfigCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;

	private final ConnectorEventListener connectorEventListener;

	private final ServiceProvider serviceProvider;

	/** Reports the health of this connector profile */
	private HealthReport healthReport;

	/**
	 * All three collaborators are required. The health report is taken from
	 * HealthReport.getInstance().
	 */
	public ReloadConfigCommandHandler(LdapConnectorStatus connectorStatus,
			ConnectorEventListener connectorEventListener, ServiceProvider serviceProvider) throws CommandHandlerException {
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
		this.healthReport = HealthReport.getInstance();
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

		if (!commandType.equals(CommandType.RELOAD_CONFIG)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}

		LOGGER.debug("Handling CommandType=" + commandType);

		// "id" is required; getString throws JSONException when it is missing.
		String id = command.getString("id");

		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id);

		try {
			// May throw ServiceProviderException, which is handled in the catch below.
			ConfigurationService configService = serviceProvider.getConfigurationService();

			// A null service is recorded only as a health warning. The reply still has result
			// ERROR, with a fixed text reason.
			if (configService != null) {
				// If the reload throws ConfigurationServiceException, no event is sent and the
				// reply becomes ERROR.
				Configuration connectorConfig = configService.reloadConfiguration();

				// The event is sent only after a reload that returned normally, and OK is set only
				// after send returns.
				ReloadedConfigConnectorEvent event = new ReloadedConfigConnectorEvent(this, id, connectorConfig);

				this.connectorEventListener.send(event);

				response.put("result", CommandResult.OK.toString());
			} else {
				LOGGER.warn("Cannot reload Configuration: ConfigurationService not available");
				healthReport.getCommandHandlerHealth()
						.reportWarning("Cannot reload Configuration: ConfigurationService not available");
				response.put("result", CommandResult.ERROR.toString());
				response.put("reason", "ConfigurationService not available");
			}
		} catch (ConfigurationServiceException e) {
			// Both catch branches record the exception message as a health error and copy it into
			// the reply's "reason".
			healthReport.getCommandHandlerHealth().reportError(e.getMessage());
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", e.getMessage());
		} catch (ServiceProviderException e) {
			healthReport.getCommandHandlerHealth().reportError(e.getMessage());
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", e.getMessage());
		}

		LOGGER.debug("returning response=" + response);

		return response;
	}
}
