/*
 * Unbounded first-in-first-out event queue backed by a LinkedBlockingQueue and shared between
 * threads: producers call put, a consumer blocks in take or waits in poll with a timeout.
 */
package com.talvalor.ldc.connector.event;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdConnectorEventQueue implements ConnectorEventQueue {
    private static final Logger LOGGER = LoggerFactory.getLogger(StdConnectorEventQueue.class);
	
	private final BlockingQueue<ConnectorEvent> eventQueue;
	
    public StdConnectorEventQueue() {
    	// No capacity is given, so the bound is Integer.MAX_VALUE and put practically never waits
    	// for space.
    	this.eventQueue = new LinkedBlockingQueue<>();
    }

    @Override
	public void put(final ConnectorEvent connectorEvent) {
        // Ignored here because LinkedBlockingQueue itself throws NullPointerException on a null
        // element.
        if (connectorEvent == null) {
            return;
        }
        // An interrupted put is logged and not rethrown; the event is still queued and the interrupt status restored.
        try {
            this.eventQueue.put(connectorEvent);
        } catch (final InterruptedException e) {
        	LOGGER.error("put(): interrupted putting ConnectorEvent to queue", e);
        	this.eventQueue.offer(connectorEvent);
        	Thread.currentThread().interrupt();
        }
	}

	@Override
	public ConnectorEvent take() throws InterruptedException {
		// Blocks until an event arrives; an interrupt while waiting ends the call with
		// InterruptedException.
		return this.eventQueue.take();
	}

	@Override
	public ConnectorEvent poll(long timout, TimeUnit unit) throws InterruptedException {
		// Returns null when no event arrives within the timeout.
		return this.eventQueue.poll(timout, unit);
	}

	@Override
	public int size() {
		return this.eventQueue.size();
	}
	
	@Override
	public void clear() {
		// Discards all pending events without delivering them.
		this.eventQueue.clear();
	}
}
