/*
 * Handles a password change request. After checking that the type is PWDCHANGE_REQ, it reads the
 * optional "pass", "newpass", "iv" and DN fields and decrypts both passwords with the configured
 * API key and the given iv. It then asks the LdapAuthService to change the password. The reply's
 * result is OK on SUCCESS, FAILED with the auth reason's status code on any other status, or ERROR
 * with a CommandErrorReason code when the auth service is null or a service exception is thrown.
 * Refusals and errors also go to the HealthReport, and a PwdChangeConnectorEvent is sent after
 * every completed change call, whatever its status.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.auth.AuthStatusResponse;
import com.talvalor.ldc.auth.LdapAuthService;
import com.talvalor.ldc.auth.LdapAuthServiceException;
import com.talvalor.ldc.auth.LdapChangePasswordRequest;
import com.talvalor.ldc.auth.LdapChangePasswordResponse;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.PwdChangeConnectorEvent;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.util.EncodingUtils;
import com.talvalor.ldc.util.StringUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdChangeCommandHandler implements CommandHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(PwdChangeCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;

	private final ConnectorEventListener connectorEventListener;

	private final ServiceProvider serviceProvider;

	/** Reports the health of this connector profile */
	private HealthReport healthReport;

	/**
	 * All three collaborators are required. The health report is taken from
	 * HealthReport.getInstance() rather than passed in.
	 */
	public PwdChangeCommandHandler(LdapConnectorStatus connectorStatus, ConnectorEventListener connectorEventListener,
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

		if (!commandType.equals(CommandType.PWDCHANGE_REQ)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}

		LOGGER.debug("pwd-change: Received CommandType=" + commandType + " and payload= "
				+ StringUtils.maskTokenInJson(command.toString()));

		// "id" is required (getString throws JSONException if it is missing). The reply starts
		// with cmd and id, so each branch below only adds result, reason or description.
		String id = command.getString("id");

		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id);

		try {
			Configuration configuration = serviceProvider.getConfiguration();
			// The API key is passed as the first argument of decrypt256 for both passwords,
			// together with the command's iv.
			String apiKey = configuration.getApiConfiguration().getApiKey();

			LdapAuthService authService = serviceProvider.getLdapAuthService();

			// These fields are optional; an absent one stays null and is passed on as null.
			String password = null;
			if (command.has("pass")) {
				password = command.getString("pass");
			}

			String newPassword = null;
			if (command.has("newpass")) {
				newPassword = command.getString("newpass");
			}

			String iv = null;
			if (command.has("iv")) {
				iv = command.getString("iv");
			}

			String userDN = null;
			// The DN key comes from AuthReqCommandHandler.AuthField.DN, so this handler reads the
			// same field name the auth request handler defines.
			if (command.has(AuthReqCommandHandler.AuthField.DN.getName())) {
				userDN = command.getString(AuthReqCommandHandler.AuthField.DN.getName());
			}

			LOGGER.info("pwd-change: Attempting to change password user DN:" + userDN);

			// Decryption happens before the auth service is checked for null, so it runs in every
			// branch.
			LdapChangePasswordRequest ldapChangePasswordRequest = getLdapChangePasswordRequest(userDN, password,
					newPassword, iv, apiKey);
			if (authService != null) {

				// The elapsed time covers only the changePassword call.
				long startTime = System.currentTimeMillis();
				LdapChangePasswordResponse ldapChangePasswordResponse = authService
						.changePassword(ldapChangePasswordRequest);
				long time = System.currentTimeMillis() - startTime;
				// The event is sent for any returned status, using the DN held by the request
				// object.
				PwdChangeConnectorEvent event = new PwdChangeConnectorEvent(this, id,
						ldapChangePasswordRequest.getUserDN());

				this.connectorEventListener.send(event);

				if (AuthStatusResponse.SUCCESS.equals(ldapChangePasswordResponse.getStatus())) {
					LOGGER.info("pwd-change: Successfully changed password user: " + userDN + ", time:" + time + " ms");
					response.put("result", CommandResult.OK.toString());
				} else {
					// For a non-SUCCESS status, the reason's name goes into the log and health
					// message, while the reply gets the reason's numeric status code.
					String message = String.format(
							"pwd-change: Change password failed for user: %s, reason=%s, message=%s", userDN,
							ldapChangePasswordResponse.getReason().name(), ldapChangePasswordResponse.getMessage());
					LOGGER.info(message + ", time:" + time + " ms");
					// A refused change is recorded as a warning. Only an unavailable service or a
					// thrown exception is recorded as an error.
					healthReport.getCommandHandlerHealth().reportWarning(message, userDN, null);
					response.put("result", CommandResult.FAILED.toString());
					response.put("reason", ldapChangePasswordResponse.getReason().getStatusCode());
				}

			} else {
				// With no auth service, no change is attempted and no event is sent. The reply is
				// ERROR with DIRECTORY_UNAVAILABLE.
				String message = String.format("pwd-change: Change password failed for user: %s, "
						+ "id message:%s, reason=AuthenticationService not currently available", userDN, id);
				LOGGER.error(message);
				healthReport.getCommandHandlerHealth().reportError(message, userDN, null);
				response.put("result", CommandResult.ERROR.toString());
				response.put("reason", CommandErrorReason.DIRECTORY_UNAVAILABLE.getStatusCode());
			}
		} catch (ServiceProviderException e) {
			LOGGER.error("pwd-change: Error getting AuthService, id message:" + id, e);
			healthReport.getCommandHandlerHealth()
					.reportError("pwd-change: Error getting AuthService, id message:" + id);
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", CommandErrorReason.INTERNAL_CONNECTOR_ERROR.getStatusCode());
			response.put("description", e.getMessage());
		} catch (LdapAuthServiceException e) {
			LOGGER.error("pwd-change: Error changing password for the user, id message:" + id, e);
			healthReport.getCommandHandlerHealth()
					.reportError("pwd-change: Error changing password for the user, id message:" + id);
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", CommandErrorReason.INTERNAL_CONNECTOR_ERROR.getStatusCode());
			response.put("description", e.getMessage());
		}

		LOGGER.debug("pwd-change: returning response=" + response);

		return response;
	}

	/**
	 * Decrypts the old and new passwords with the same key and iv; the DN passes through
	 * unchanged.
	 */
	private LdapChangePasswordRequest getLdapChangePasswordRequest(String userDN, String password, String newpassword,
			String iv, String apiKey) {

		LdapChangePasswordRequest ldapChangePasswordRequest = null;
		String pass = EncodingUtils.decrypt256(apiKey, iv, password);
		String newpass = EncodingUtils.decrypt256(apiKey, iv, newpassword);
		ldapChangePasswordRequest = new LdapChangePasswordRequest(userDN, pass, newpass);

		return ldapChangePasswordRequest;
	}
}
