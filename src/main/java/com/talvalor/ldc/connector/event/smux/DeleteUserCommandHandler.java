/*
 * Handles a user deletion command. It decrypts the "external-id" and "dn" fields with the
 * configured API key and the payload's "iv", wraps them with the request id in a delete event, and
 * hands that event to the connector listener. The reply always carries the response name and the
 * echoed id. Its "result" is ok once the event is sent, or error when the configuration cannot be
 * obtained.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.DeleteUserConnectorEvent;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.util.EncodingUtils;
import com.talvalor.ldc.util.StringUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This CommandHandler handles the following OneLogin user delete protocol (SuperMUX commands)
 *
 *{"cmd":"delete_user","id":"sdj204","iv":"ABASDFLKJ329HINJKL==","external-id":"msdfdfSKSLKDFJLKJ==","dn":"dhbcn4ujhy47ivg48skjf"}
 *{"cmd":"delete_user_rsp","id":"sdj204","result":"ok"}
 */
public class DeleteUserCommandHandler implements CommandHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteUserCommandHandler.class);

    private final LdapConnectorStatus connectorStatus;
    private final ConnectorEventListener connectorEventListener;
    private final ServiceProvider serviceProvider;

    public DeleteUserCommandHandler(LdapConnectorStatus connectorStatus,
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
    public JSONObject handle(CommandType commandType, JSONObject command) throws CommandHandlerException {

        if (commandType == null) {
            throw new CommandHandlerException("CommandType is null");
        }
        if (command == null) {
            throw new CommandHandlerException("The JSONObject command is null");
        }
        // Receipt is logged at info before the type check, so a misrouted command still appears in
        // the log.
        LOGGER.info("Received CommandType=" + commandType);

        if (!commandType.equals(CommandType.DELETE_USER)) {
            throw new CommandHandlerException("This CommandHandler does not support CommandType=" + commandType);
        }

        LOGGER.debug("Handling CommandType=" + commandType);
        LOGGER.debug("JSONObject=" + StringUtils.maskTokenInJson(command.toString()));

        // "id", "iv", "external-id" and "dn" are all required: getString throws an unchecked
        // JSONException for an absent key, which leaves handle with no reply built.
        String id = command.getString("id");

        JSONObject response = new JSONObject().put("cmd", commandType.getResponseName()).put("id", id);

        try {

            Configuration config = serviceProvider.getConfiguration();

            String apiKey = config.getApiConfiguration().getApiKey();

            String iv = command.getString("iv");

            // Both fields are decrypted with the same key and iv, so the sender must encrypt them
            // under one iv.
            String externalId = EncodingUtils.decrypt256(apiKey, iv, command.getString("external-id"));

            String userDN = EncodingUtils.decrypt256(apiKey, iv, command.getString("dn"));

            DeleteUserConnectorEvent event = new DeleteUserConnectorEvent(this, id, externalId, userDN);

            // The event is sent before "ok" is set, so an ok reply means send returned without
            // throwing.
            connectorEventListener.send(event);
            response.put("result", CommandResult.OK.toString());

        }
        catch (ServiceProviderException e) {
            // Unlike the auth handler, "reason" here holds the exception message text rather than
            // a numeric CommandErrorReason code.
            LOGGER.error("Error getting Configuration", e);
            response.put("result", CommandResult.ERROR.toString());
            response.put("reason", e.getMessage());
        }

        LOGGER.debug("returning response=" + response);
        return response;
    }

}
