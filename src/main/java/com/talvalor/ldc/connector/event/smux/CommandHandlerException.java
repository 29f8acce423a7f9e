/*
 * Checked exception thrown when a command cannot be handled or a handler cannot be built.
 */
package com.talvalor.ldc.connector.event.smux;

public class CommandHandlerException extends Exception {

    private static final long serialVersionUID = -6749045254964880481L;

    public CommandHandlerException() {
        super();
    }

    /**
     * Delegates with a null cause.
     */
    public CommandHandlerException(String message) {
        this(message, null);
    }

    public CommandHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

}
