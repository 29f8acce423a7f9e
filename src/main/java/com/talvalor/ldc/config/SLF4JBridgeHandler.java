package com.talvalor.ldc.config;

import java.util.logging.LogRecord;

/**
 * JUL to SLF4J bridge that only publishes records accepted by isLoggable
 */
public class SLF4JBridgeHandler extends org.slf4j.bridge.SLF4JBridgeHandler {

    @Override
    public void publish(LogRecord record) {
        // Records below this handler's level, or rejected by its filter, are dropped before
        // reaching SLF4J.
        if (!isLoggable(record)) {
            return;
        }

        super.publish(record);
    }
}
