/*
 * Event channel between producing threads and a consumer: put adds, take blocks, poll waits with a
 * timeout.
 */
package com.talvalor.ldc.connector.event;

import java.util.concurrent.TimeUnit;

public interface ConnectorEventQueue {
	void put(ConnectorEvent connectorEvent);
	ConnectorEvent take() throws InterruptedException;
	ConnectorEvent poll(long timout, TimeUnit unit) throws InterruptedException;
	int size();
	void clear();
}
