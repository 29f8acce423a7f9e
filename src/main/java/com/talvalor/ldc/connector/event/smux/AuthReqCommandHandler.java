/*
 * Handles an authentication request command. It reads the request id, the "dn", and the encrypted
 * "pass" with its "iv" from the JSON payload, decrypts the password with the configured API key,
 * and asks the LDAP auth service to authenticate. Every path that returns builds a reply whose
 * "cmd" is the type's response name and whose "id" echoes the request, with "result" set to ok,
 * failed or error. A listener event is sent after each completed authentication attempt, whether
 * it succeeds or fails. Failures and errors are also recorded in the health report.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.auth.AuthStatusResponse;
import com.talvalor.ldc.auth.LdapAuthRequest;
import com.talvalor.ldc.auth.LdapAuthService;
import com.talvalor.ldc.auth.LdapAuthServiceException;
import com.talvalor.ldc.auth.LdapAuthnResponse;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.AuthReqConnectorEvent;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.util.EncodingUtils;
import com.talvalor.ldc.util.StringUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthReqCommandHandler implements CommandHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthReqCommandHandler.class);

    private final LdapConnectorStatus connectorStatus;
    private final ConnectorEventListener connectorEventListener;
    private final ServiceProvider serviceProvider;
    /**
     * Set once in the constructor from HealthReport.getInstance(); handle reports warnings and
     * errors to its command handler section.
     */
    private HealthReport healthReport;

    /**
     * Maps each payload field to its JSON key; DN is read from "dn".
     */
    public enum AuthField {

        DN("dn");

        private String name;

        AuthField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    public AuthReqCommandHandler(LdapConnectorStatus connectorStatus,
                                 ConnectorEventListener connectorEventListener,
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

        healthReport = HealthReport.getInstance();
    }

    @Override
    public JSONObject handle(CommandType commandType, JSONObject command) throws CommandHandlerException {

        if (commandType == null) {
            throw new CommandHandlerException("CommandType is null");
        }
        if (command == null) {
            throw new CommandHandlerException("The JSONObject command is null");
        }

        // Rejects any type but AUTH_REQ, so a wrong registration in the dispatcher fails at once
        // instead of producing an auth reply.
        if (!commandType.equals(CommandType.AUTH_REQ)) {
            throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
        }

        // The payload passes through maskTokenInJson before it is logged.
        LOGGER.debug("auth: Received CommandType=" + commandType + " and payload= " + StringUtils.maskTokenInJson(command.toString()));

        // getString throws an unchecked JSONException if "id" is absent, which leaves handle with
        // no reply instead of mapping the problem to an error result.
        String id = command.getString("id");

        JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id);

        // This first timestamp only matters when getConfiguration or getLdapAuthService throws,
        // since startTime is taken again just before authentication.
        long startTime = System.currentTimeMillis();

        try {

            Configuration config = serviceProvider.getConfiguration();

            String apiKey = config.getApiConfiguration().getApiKey();

            LdapAuthService authService = serviceProvider.getLdapAuthService();

            // "pass", "iv" and "dn" are optional: an absent key leaves the value null, and those
            // nulls are passed on to decryption and to the auth request as they are.
            String password = null;
            if (command.has("pass")) {
                password = command.getString("pass");
            }
            String iv = null;
            if (command.has("iv")) {
                iv = command.getString("iv");
            }
            String userDN = null;

            LOGGER.debug("iv=" + iv);
            LOGGER.debug("command.has(dn)=" + command.has(AuthField.DN.getName()));
            
            if (command.has(AuthField.DN.getName())) {
                userDN = command.getString(AuthField.DN.getName());
            }

            LOGGER.debug("userDN=" + userDN);
            LOGGER.info("auth: Attempting to authenticate user DN:" + userDN );

            LdapAuthRequest ldapAuthRequest = getLdapAuthRequest(userDN, password, iv, apiKey);

            LOGGER.debug("authService=" + authService);

            // Reset so the logged times measure authentication alone, excluding configuration
            // lookup and password decryption.
            startTime = System.currentTimeMillis();
            // A null service means none is currently available; the reply is then error with
            // reason code 2 (DIRECTORY_UNAVAILABLE), and no event is sent.
            if (authService != null) {
                LdapAuthnResponse authResponse = authService.authenticate(ldapAuthRequest);
                long time = System.currentTimeMillis() - startTime;
                LOGGER.debug("AuthResponse Status:" + authResponse.getStatus().name());
                // Sent before the outcome is checked, so both success and failure produce an
                // event; it carries the DN taken from the built request.
                AuthReqConnectorEvent event = new AuthReqConnectorEvent(this, id, ldapAuthRequest.getUserDN());
                connectorEventListener.send(event);
                if (AuthStatusResponse.SUCCESS.equals(authResponse.getStatus())) {
                    LOGGER.info("auth: Successfully authenticated user: " + ldapAuthRequest.getUserDN() + ", time:" + time + " ms");
                    response.put("result", CommandResult.OK.toString());

                }
                else {
                    String message = String.format("auth: Authentication failed for user: %s, reason=%s, message=%s",
                                        userDN, authResponse.getReason().name(), authResponse.getMessage());
                    LOGGER.info(message + ", time:" + time + " ms");
                    healthReport.getCommandHandlerHealth().reportWarning(message , userDN, null);
                    // Example reply on rejection: {"cmd":"auth_rsp","id":<request
                    // id>,"result":"failed","reason":<status code of the response's reason>}.
                    response.put("result", CommandResult.FAILED.toString());
                    response.put("reason", authResponse.getReason().getStatusCode());
                }
            }
            else {
                String message = String.format("auth: Authentication failed for user: %s, id message: %s, reason=AuthenticationService not currently available",
                        userDN, id);
                LOGGER.error(message + ", time:" + (System.currentTimeMillis() - startTime) + " ms");
                healthReport.getCommandHandlerHealth().reportError(message , userDN, null);
                response.put("result", CommandResult.ERROR.toString());
                response.put("reason", CommandErrorReason.DIRECTORY_UNAVAILABLE.getStatusCode());
            
            }

        }
        catch (ServiceProviderException e) {
            // Getting the configuration or the auth service failed; the reply is error with reason
            // 1 (INTERNAL_CONNECTOR_ERROR) and the exception message under "description".
            String message = "auth: Error getting AuthService, id message:"+id;
            LOGGER.error(message + ", time:" + (System.currentTimeMillis() - startTime) + " ms" , e);
            healthReport.getCommandHandlerHealth().reportError(message);
            response.put("result", CommandResult.ERROR.toString());
            response.put("reason", CommandErrorReason.INTERNAL_CONNECTOR_ERROR.getStatusCode());
            response.put("description", e.getMessage());
        }
        catch (LdapAuthServiceException e) {
            // Same reply shape as the service failure above, but raised by authenticate itself.
            String message = "auth: Error authenticating the user, id message:"+id;
            LOGGER.error(message + ", time:" + (System.currentTimeMillis() - startTime) + " ms" , e);
            healthReport.getCommandHandlerHealth().reportError(message);
            response.put("result", CommandResult.ERROR.toString());
            response.put("reason", CommandErrorReason.INTERNAL_CONNECTOR_ERROR.getStatusCode());
            response.put("description", e.getMessage());
        }

        LOGGER.debug("auth: returning response=" + response);
        return response;
    }

    /**
     * Passes apiKey, iv and the encrypted password to decrypt256 in that order, then pairs the
     * result with the DN.
     */
    private LdapAuthRequest getLdapAuthRequest(String userDN, String password, String iv, String apiKey) {
        LdapAuthRequest ldapAuthRequest = null;

        String pass = EncodingUtils.decrypt256(apiKey, iv, password);
        ldapAuthRequest = new LdapAuthRequest(userDN, pass);

        return ldapAuthRequest;
    }

}
