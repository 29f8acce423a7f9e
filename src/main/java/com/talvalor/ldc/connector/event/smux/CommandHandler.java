package com.talvalor.ldc.connector.event.smux;

import org.json.JSONObject;

/**
 * Instances are created once by CommandDispatcher and reused for every command of their type, so
 * per-command state belongs in local variables.
 */
public interface CommandHandler {

	/**
	 * The contract defined by CommandHandler implementations. A CommandHandler is called
	 * when an associated command is received from the OneLogin service. The associated CommandType
	 * enum instance is registered with the CommandHandler. The calling CommandDispatcher uses a Map
	 * to lookup CommandHandlers (by CommandType).
	 *
	 * @param commandType The CommandType enum instance used to find the CommandHandler
	 * @param command The JSONObject command payload
	 * @return JSONObject response
	 * @throws CommandHandlerException if the command cannot be handled
	 */
	JSONObject handle(CommandType commandType, JSONObject command) throws CommandHandlerException;
}
