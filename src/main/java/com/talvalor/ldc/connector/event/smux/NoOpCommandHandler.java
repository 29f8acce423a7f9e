/*
 * Accepts commands that have no working handler yet and, after the null checks, always throws
 * CommandHandlerException, so dispatch never returns a reply for them.
 */
package com.talvalor.ldc.connector.event.smux;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpCommandHandler implements CommandHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NoOpCommandHandler.class);

    @Override
    public JSONObject handle(CommandType commandType, JSONObject command)
            throws CommandHandlerException {

        if (commandType == null) {
            throw new CommandHandlerException("CommandType is null");
        }
        if (command == null) {
            throw new CommandHandlerException("The JSONObject command is null");
        }

        LOGGER.info("NoOpCommandHandler: Ignoring CommandType=" + commandType);
        // Callers of dispatch see this exception for STATUS_REPORT_REQ, SET_LOG_LEVEL and
        // HEALTH_CHECK_REQ; the message says it may be ignored.
        throw new CommandHandlerException("NoOp Command: this is a temporarily unimplemented command: OK to ignore me!");
    }

}
