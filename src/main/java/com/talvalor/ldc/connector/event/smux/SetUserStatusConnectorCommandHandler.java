/*
 * Handles a request to change a user's account status. After checking the command type it reads
 * the optional external-id, dn, status and iv fields and builds an LDAP request with the private
 * builder method. It passes that request to the LDAP auth service obtained from the service
 * provider. A UserSetStatusConnectorEvent carrying the request's DN and numeric status code then
 * goes to the listener, whatever status the service returned. Every returned reply carries the
 * command id, and its result is OK, FAILED with reason "2", or ERROR with the exception type and
 * message when configuration, payload or LDAP access fails.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.auth.LdapAuthService;
import com.talvalor.ldc.auth.LdapAuthServiceException;
import com.talvalor.ldc.auth.LdapSetUserStatusRequest;
import com.talvalor.ldc.auth.LdapSetUserStatusResponse;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.UserSetStatusConnectorEvent;
import com.talvalor.ldc.model.AccountStatus;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.util.EncodingUtils;
import com.talvalor.ldc.util.StringUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetUserStatusConnectorCommandHandler implements CommandHandler {

	// logger
	private static final Logger LOGGER = LoggerFactory.getLogger(SetUserStatusConnectorCommandHandler.class);

	private final LdapConnectorStatus connectorStatus;
	private final ConnectorEventListener connectorEventListener;
	private final ServiceProvider serviceProvider;

	/**
	 * Fails fast with CommandHandlerException when any collaborator is null.
	 */
	public SetUserStatusConnectorCommandHandler(LdapConnectorStatus connectorStatus,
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

		// SHOW DEBUG MESSAGES
		LOGGER.debug("Received CommandType=" + commandType);

		if (!commandType.equals(CommandType.USER_SET_STATUS_REQ)) {
			throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
		}

		LOGGER.debug("Handling CommandType=" + commandType);

		// SHOW DEBUG MESSAGES
		LOGGER.debug("JSONObject=" + StringUtils.maskTokenInJson(command.toString()));

		// GET THE COMMAND ID
		String id = command.getString("id");
		// The reply is created before the try block, so every catch branch can add its result and
		// reason to the same object that already carries the command id.
		JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id);

		try {
			// GET THE CONFIGURATION
			Configuration configuration = serviceProvider.getConfiguration();

			String uuidAttributeName = configuration.getLdapConfiguration().getUuidAttribute();
			String apiKey = configuration.getApiConfiguration().getApiKey();

			// GET THE SERVICES
			LdapAuthService authService = serviceProvider.getLdapAuthService();

			// GET THE PAYLOAD
			String externalId = null;
			// Each payload field is read only when present and is left null otherwise, and the
			// builder method decides which combinations are acceptable.
			if(command.has("external-id")) {
				externalId = command.getString("external-id");
			}
			
			String dn = null;
			if(command.has("dn")) {
				dn = command.getString("dn");
			}
			
			String status = null;
			if(command.has("status")) {
				status = command.getString("status");
			}
			
			String iv = null;
			if(command.has("iv")) {
				iv = command.getString("iv");
			}

			// CREATE THE REQUEST
			LdapSetUserStatusRequest request = getLdapSetUserStatusRequest(apiKey, externalId, dn, status, iv, 
					uuidAttributeName);	

			// CALL THE SERVICE
			LdapSetUserStatusResponse ldapSetUserStatusResp = authService.setUserSatus(request);

			// CREATE THE USER SET EVENT
			UserSetStatusConnectorEvent event = new UserSetStatusConnectorEvent(this, id, request.getDn(),
					String.valueOf(request.getStatus().getStatusCode()));
			// The event is sent only when setUserSatus returns without throwing; an
			// LdapAuthServiceException skips it and goes straight to the ERROR reply.
			connectorEventListener.send(event);

			// SET THE RESPONSE
			if (LdapSetUserStatusResponse.Status.SUCCESS.equals(ldapSetUserStatusResp.getStatus())) {
				LOGGER.debug("Set User Status SUCCESS!");
				response.put("result", CommandResult.OK.toString());
			}
			else {
				LOGGER.debug("Set User Status failed for user: dn:" + request.getDn() + ", " +
						request.getUuidAttributeName() + "=" + request.getExternalId() + 
						", reason=" + ldapSetUserStatusResp.getReason().name() +
						", message=" + ldapSetUserStatusResp.getMessage());
				// A non-SUCCESS status yields FAILED with a fixed reason of "2", and the service's
				// own reason and message appear only in the debug log.
				response.put("result", CommandResult.FAILED.toString());
				response.put("reason", "2");
			}

		}
		catch (ServiceProviderException e)
		{
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", "ServiceProviderException " + e.getMessage());
		}
		catch (IllegalArgumentException e) {
			// Payload validation failures thrown by the builder method end here, giving result
			// ERROR with the exception's message as the reason.
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", "IllegalArgumentException " + e.getMessage());
		}
		catch (LdapAuthServiceException e) {
			response.put("result", CommandResult.ERROR.toString());
			response.put("reason", "LdapAuthServiceException: " + e.getMessage());
		}

		LOGGER.debug("returning response=" + response);
		return response;
	}

	/**
	 * Builds the set-user-status request from the payload, decrypting the DN with the API key and IV.
	 * @param apiKey
	 * @param externalId
	 * @param dn
	 * @param statusCode
	 * @param iv
	 * @param uuidAttributeName
	 * @return the request
	 * @throws IllegalArgumentException if neither external id nor DN is given, or status code or IV is missing
	 */
	private LdapSetUserStatusRequest getLdapSetUserStatusRequest(String apiKey,
			String externalId,
			String dn,
			String statusCode,
			String iv,
			String uuidAttributeName) {
		LdapSetUserStatusRequest ldapSetUserStatusRequest = null;
		AccountStatus status = null;

		// At least one identifier is required: externalId "u1" with dn null passes, but both null
		// or empty throw.
		if (StringUtils.isEmpty(externalId) && StringUtils.isEmpty(dn)) {
			throw new IllegalArgumentException("No external id or DN provided");
		}
		
		// Status and IV are both mandatory even when no DN needs decrypting, so a request with
		// only an external id and no iv is rejected.
		if(StringUtils.isEmpty(statusCode) || StringUtils.isEmpty(iv)) {
			throw new IllegalArgumentException("Invalid payload");
		}
		
		// The status string is parsed as a decimal integer before the lookup. A value such as
		// "abc" throws NumberFormatException, which is an IllegalArgumentException, so handle
		// turns it into an ERROR reply.
		status = AccountStatus.getStatus(Integer.valueOf(statusCode));
		
		// Only the DN goes through decryption, when given. The external id is passed on as received.
		String dnDecoded = dn == null ? null : EncodingUtils.decrypt256(apiKey, iv, dn);
		
		LdapSetUserStatusRequest.Builder b = new LdapSetUserStatusRequest.Builder();
		b.setDn(dnDecoded); 
		b.setUuidAttributeName(uuidAttributeName);
		b.setStatus(status);
		b.setExternalId(externalId);
		// The decrypted DN, not the raw payload value, is what the request and the later listener
		// event carry.
		ldapSetUserStatusRequest = b.build();
		
		return ldapSetUserStatusRequest;
	}
}
