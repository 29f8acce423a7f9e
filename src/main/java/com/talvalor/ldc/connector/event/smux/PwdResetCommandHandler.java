/*
 * Handles a password reset request. After checking that the type is PWDRESET_REQ, it reads the
 * optional "dn", "email", "pass" and "iv" fields and decrypts the new password with the configured
 * API key and the iv. It then asks the LdapAuthService to reset the password for the user given by
 * DN or email. The reply's result is OK on SUCCESS, FAILED with reason "2" on any other status, or
 * ERROR with a CommandErrorReason code when the service is null or an exception is thrown.
 * Refusals and errors go to the HealthReport, and a PwdResetConnectorEvent carrying the dn field
 * is sent after every completed reset call.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.auth.AuthStatusResponse;
import com.talvalor.ldc.auth.LdapAuthService;
import com.talvalor.ldc.auth.LdapAuthServiceException;
import com.talvalor.ldc.auth.LdapPasswordResetRequest;
import com.talvalor.ldc.auth.LdapPasswordResetResponse;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.PwdResetConnectorEvent;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.util.EncodingUtils;
import com.talvalor.ldc.util.StringUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetCommandHandler implements CommandHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;

	private final ConnectorEventListener connectorEventListener;

	private final ServiceProvider serviceProvider;

	/** Reports the health of this connector profile */
	private HealthReport healthReport;

	/**
	 * All three collaborators are required. The health report is taken from
	 * HealthReport.getInstance().
	 */
	public PwdResetCommandHandler(LdapConnectorStatus connectorStatus, ConnectorEventListener connectorEventListener,
			ServiceProvider serviceProvider) throws CommandHandlerException {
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

		if (!commandType.equals(CommandType.PWDRESET_REQ)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}

		// The payload is logged only through StringUtils.maskTokenInJson.
		LOGGER.debug("pwd-reset: Received CommandType=" + commandType + " and payload= "
				+ StringUtils.maskTokenInJson(command.toString()));

		// "id" is required; a missing one throws JSONException before the reply exists.
		String id = command.getString("id");

		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id);

		// Starts the clock early so that the elapsed times logged in the catch blocks are defined
		// even when getConfiguration throws.
		long startTime = System.currentTimeMillis();

		try {
			Configuration configuration = serviceProvider.getConfiguration();
			String apiKey = configuration.getApiConfiguration().getApiKey();

			LdapAuthService authService = serviceProvider.getLdapAuthService();

			// Each field is optional and stays null when absent. dn and email may both be null.
			String dn = null;
			if (command.has("dn")) {
				dn = command.getString("dn");
			}

			String email = null;
			if (command.has("email")) {
				email = command.getString("email");
			}

			String password = null;
			if (command.has("pass")) {
				password = command.getString("pass");
			}

			String iv = null;
			if (command.has("iv")) {
				iv = command.getString("iv");
			}

			// The user is named by DN when one is present, otherwise by email.
			LOGGER.info("pwd-reset: Attempting to reset password user " + (dn != null ? " DN: " + dn : " email: " + email));

			// Both dn and email go into the request unchanged; only the password is decrypted.
			LdapPasswordResetRequest ldapPasswordResetRequest = getLdapPasswordResetRequest(password, iv, dn, email,
					apiKey);

			// Restarts the clock, so the times logged below exclude configuration lookup and
			// decryption.
			startTime = System.currentTimeMillis();

			if (authService != null) {

				LdapPasswordResetResponse ldapPasswordResetResponse = authService
						.resetPassword(ldapPasswordResetRequest);
				long time = System.currentTimeMillis() - startTime;
				LOGGER.debug("ResetResponse Status:" + ldapPasswordResetResponse.getStatus().name());

				// The event carries the command's dn, so an email-only reset sends it with a null
				// dn.
				PwdResetConnectorEvent event = new PwdResetConnectorEvent(this, id, dn);

				this.connectorEventListener.send(event);

				if (AuthStatusResponse.SUCCESS.equals(ldapPasswordResetResponse.getStatus())) {
					LOGGER.info("pwd-reset: Successfully reset password user: " + (dn != null ? " DN: " + dn : " email: " + email)
							+ ", time:" + time + " ms");
					response.put("result", CommandResult.OK.toString());
				} else {
					// The failure message names only dn. The reply's reason is the literal "2",
					// whatever reason the response holds.
					String message = String.format(
							"pwd-reset: Reset password failed for user: %s, reason=%s, message=%s", dn,
							ldapPasswordResetResponse.getReason().name(), ldapPasswordResetResponse.getMessage());
					LOGGER.info(message + ", time:" + time + " ms");
					LOGGER.info(message + ", time:" + time + " ms");
					// A refused reset is a warning. An unavailable service or a thrown exception
					// is recorded as an error.
					healthReport.getCommandHandlerHealth().reportWarning(message, dn, null);
					response.put("result", CommandResult.FAILED.toString());
					response.put("reason", "2");
				}

			} else {
				// With no auth service, no reset is attempted and no event is sent. The reply is
				// ERROR with DIRECTORY_UNAVAILABLE.
				String message = String.format(
						"pwd-reset: Reset password failed for user: %s, "
						+ "reason=AuthenticationService not currently available, id message:%s",
						dn, id);
				LOGGER.error(message + ", time:" + (System.currentTimeMillis() - startTime) + " ms");
				healthReport.getCommandHandlerHealth().reportError(message, dn, null);
				response.put("result", CommandResult.ERROR.toString());
				response.put("reason", CommandErrorReason.DIRECTORY_UNAVAILABLE.getStatusCode());
			}
		} catch (ServiceProviderException e) {
			LOGGER.error("pwd-reset: Error getting AuthService, "
					+ "id message:" + id + ", time:" + (System.currentTimeMillis() - startTime) + " ms", e);
			healthReport.getCommandHandlerHealth().reportError("pwd-reset: Error getting AuthService, id message:" + id);
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", CommandErrorReason.INTERNAL_CONNECTOR_ERROR.getStatusCode());
			response.put("description", e.getMessage());
		} catch (LdapAuthServiceException e) {
			LOGGER.error("pwd-reset: Error resetting password for the user, "
					+ "id message:" + id + ", time:" + (System.currentTimeMillis() - startTime) + " ms", e);
			healthReport.getCommandHandlerHealth()
					.reportError("pwd-reset: Error resetting password for the user, id message:" + id);
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", CommandErrorReason.INTERNAL_CONNECTOR_ERROR.getStatusCode());
			response.put("description", e.getMessage());
		}

		LOGGER.debug("pwd-reset: returning response=" + response);
		return response;
	}

	/**
	 * Only the password is decrypted, with apiKey and iv. dn and email pass through as given.
	 */
	private LdapPasswordResetRequest getLdapPasswordResetRequest(String password, String iv, String dn, String email,
			String apiKey) {

		LdapPasswordResetRequest ldapPasswordResetRequest = null;
		String pass = EncodingUtils.decrypt256(apiKey, iv, password);
		ldapPasswordResetRequest = new LdapPasswordResetRequest(dn, email, pass);

		return ldapPasswordResetRequest;
	}
}
