/*
 * Installs a process-wide default handler that logs the thread name, the message and the stack
 * trace of any exception a thread does not catch. It replaces any default handler set earlier and
 * applies only to threads that have no handler of their own.
 */
package com.talvalor.ldc.config.concurrent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadConfig.class);

    public static void configure() {
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            LOGGER.error("UncaughtExceptionHandler. Thread: '{}' throw exception '{}'.", 
            thread.getName(), ex.getMessage(), ex);
        });
    }
}
