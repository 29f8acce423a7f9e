/*
 * Routes each incoming JSON command to its handler. The "cmd" string is resolved to a CommandType,
 * which keys a map of handler instances built once in the constructor. Every handler is
 * constructed up front with the same status, listener and service provider, and a failure to
 * construct any of them aborts building the dispatcher with a ConfigurationException. dispatch
 * throws CommandHandlerException for a null command, an empty or unknown name, or a type with no
 * entry; otherwise it returns whatever the handler returns or throws.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.service.ServiceProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CommandDispatcher {

    private final LdapConnectorStatus connectorStatus;
    private final ConnectorEventListener connectorEventListener;
    private final ServiceProvider serviceProvider;
    /**
     * One shared handler per type, reused for every dispatched command.
     */
    private final Map<CommandType, CommandHandler> cmdHandlerMap;

    public CommandDispatcher(LdapConnectorStatus connectorStatus,
                             ConnectorEventListener connectorEventListener,
                             ServiceProvider serviceProvider) throws ConfigurationException {

        this.connectorStatus = connectorStatus;
        this.connectorEventListener = connectorEventListener;
        this.serviceProvider = serviceProvider;

        // Load map of loaded CommandHandlerImpls
        try {
            this.cmdHandlerMap = loadCommandHandlerMap(connectorStatus, connectorEventListener, serviceProvider);
        }
        catch (CommandHandlerException e) {
            // A null status, listener or provider reaching AuthReqCommandHandler's constructor
            // makes it throw CommandHandlerException, so such nulls surface here as a
            // configuration error.
            throw new ConfigurationException("Error loading CommandHandlers", e);
        }
    }


    public JSONObject dispatch(JSONObject command) throws CommandHandlerException {

        if (command == null) {
            throw new CommandHandlerException("null Supermux command");
        }

        // getString throws an unchecked JSONException when "cmd" is absent, so the emptiness check
        // below only catches an empty string.
        String requestName = command.getString("cmd");

        if (StringUtils.isEmpty(requestName)) {
            throw new CommandHandlerException("Invalid Command: missing 'cmd' value");
        }

        // Get an enum value associated with the event/request type to make it more readable.
        CommandType cmdType= CommandType.getByRequestName(requestName);

        // Null means the name matched no CommandType, even when case is ignored.
        if (cmdType == null) {
            throw new CommandHandlerException("Unknown Command: " + requestName);
        }

        CommandHandler cmdHandler = cmdHandlerMap.get(cmdType);

        // Every current CommandType is registered below, so this fires only for a type added to
        // the enum without a map entry.
        if (cmdHandler == null) {
            throw new CommandHandlerException("Unsupported Command: " + requestName  + ", no CommandHandler registered");
        }

        // Exceptions from the handler propagate unchanged; a reply is returned only when the
        // handler returns normally.
        return cmdHandler.handle(cmdType, command);
    }

    // Loads all the CommandHandlers supported by this connector.
    private Map<CommandType,CommandHandler> loadCommandHandlerMap(LdapConnectorStatus connectorStatus,
                                                                  ConnectorEventListener eventListener,
                                                                  ServiceProvider serviceProvider)
            throws CommandHandlerException {

        Map<CommandType,CommandHandler> handlerMap = new HashMap<>();

        handlerMap.put(CommandType.PING,
                new PingCommandHandler(connectorStatus, eventListener));

        handlerMap.put(CommandType.SERVER_CONNECTED,
                new ServerConnectedCommandHandler(connectorStatus, eventListener, serviceProvider));

        handlerMap.put(CommandType.DEMOTE,
                new DemoteCommandHandler(connectorStatus, eventListener));

        handlerMap.put(CommandType.PROMOTE,
                new PromoteCommandHandler(connectorStatus, eventListener));

        handlerMap.put(CommandType.AUTH_REQ,
                new AuthReqCommandHandler(connectorStatus, eventListener, serviceProvider));

        handlerMap.put(CommandType.PWDCHANGE_REQ,
                new PwdChangeCommandHandler(connectorStatus, eventListener, serviceProvider));

        handlerMap.put(CommandType.PWDRESET_REQ,
                new PwdResetCommandHandler(connectorStatus, eventListener, serviceProvider));

        handlerMap.put(CommandType.USER_SET_STATUS_REQ,
                new SetUserStatusConnectorCommandHandler(connectorStatus, eventListener, serviceProvider));

        handlerMap.put(CommandType.SYNCHRONIZE_USERS,
                new SynchronizeUsersCommandHandler(connectorStatus, eventListener));

        handlerMap.put(CommandType.UPDATE_USERS,
                new UpdateUsersCommandHandler(connectorStatus, eventListener));

        handlerMap.put(CommandType.USER_DELETED,
                new UserDeletedCommandHandler(connectorStatus, eventListener, serviceProvider));

        handlerMap.put(CommandType.DELETE_USER,
                new DeleteUserCommandHandler(connectorStatus, eventListener, serviceProvider));

        handlerMap.put(CommandType.RELOAD_CONFIG,
                new ReloadConfigCommandHandler(connectorStatus, eventListener, serviceProvider));

        // These three types map to NoOpCommandHandler, which always throws, so dispatching them
        // throws CommandHandlerException.
        handlerMap.put(CommandType.STATUS_REPORT_REQ,
                new NoOpCommandHandler());

        handlerMap.put(CommandType.SET_LOG_LEVEL,
                new NoOpCommandHandler());

        handlerMap.put(CommandType.HEALTH_CHECK_REQ,
                new NoOpCommandHandler());

        return handlerMap;
    }

}
