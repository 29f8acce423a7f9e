package com.talvalor.ldc.auth;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;

/**
 * Also a Runnable, so an instance can be handed to a thread, alongside its Lifecycle methods.
 */
public interface LdapAuthServiceManager extends Lifecycle, Runnable {

	/*
	 * Enqueue the new configuration.
	 * @param event the event of a config reload.
	 */
	public void enqueue(ReloadedConfigConnectorEvent event);

	/*
	 * Destroy the handlers.
	 */
	public void destroy();

}
