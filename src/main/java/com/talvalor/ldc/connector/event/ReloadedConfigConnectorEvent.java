/*
 * RELOADED_CONFIG event carrying an id and the Configuration object that was loaded, so a listener
 * can take the new settings straight from the event.
 */
package com.talvalor.ldc.connector.event;

import com.talvalor.ldc.config.Configuration;

public class ReloadedConfigConnectorEvent extends ConnectorEvent {
	private static final long serialVersionUID = 590426587728530793L;

	private final String id;
	/**
	 * Held as the same reference passed in.
	 */
	private final Configuration config;
	
	public ReloadedConfigConnectorEvent(final Object eventSource, final String id, final Configuration config) {
		super(ConnectorEvent.Type.RELOADED_CONFIG, eventSource);
		this.id = id;
		this.config = config;
	}
	
	public String getId() {
		return id;
	}
	
	public Configuration getConfiguration() {
		return this.config;
	}
}
