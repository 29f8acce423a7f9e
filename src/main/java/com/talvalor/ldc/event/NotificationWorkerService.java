/*
 * A background worker that delivers queued NotificationEvents through an ApiClient. start starts
 * the client if needed, then launches the thread created in the constructor. Every 500 ms the loop
 * sends events from the head of the shared queue in order. It removes each event only after a
 * successful send and stops the pass at the first failure, so that event is retried on the next
 * cycle. stop stops the client and clears the started flag; the loop sees the flag at its next
 * check. A Thread can be started only once, so an instance supports one start.
 */
package com.talvalor.ldc.event;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.api.SendEventResponse;
import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;

import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationWorkerService implements Lifecycle, Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationWorkerService.class);
	private final Queue<NotificationEvent> notificationEventQueue;
	private final ApiClient apiClient;
	private Thread notificationWorkerThread;
	/**
	 * Volatile so that the worker thread sees the write made by stop() and leaves its loop.
	 */
	private volatile boolean started;

	public NotificationWorkerService(Queue<NotificationEvent> notificationEventQueue, ApiClient apiClient)
			throws ConfigurationException {

		if (notificationEventQueue == null) {
			throw new ConfigurationException("null notificationEvent Queue");
		}
		if (apiClient == null) {
			throw new ConfigurationException("null apiClient");
		}

		this.notificationEventQueue = notificationEventQueue;
		this.apiClient = apiClient;
		this.notificationWorkerThread = new Thread(this, "notification-worker");
		this.started = false;
	}

	@Override
	public void start() throws LifecycleException {
		if (started) {
			LOGGER.warn("ignoring request: already started");
			return;
		}

		// Starts the client here when it is not already running, so the first cycle can send.
		if (!this.apiClient.isStarted()) {
			this.apiClient.start();
		}

		// Set before the thread starts so that run() enters its loop and does not exit at once.
		started = true;
		LOGGER.info("starting thread: " + this.notificationWorkerThread.getName());
		this.notificationWorkerThread.start();
	}

	@Override
	public void stop() throws LifecycleException {
		if (!started) {
			LOGGER.warn("ignoring request: not started");
			return;
		}
		LOGGER.info("stopping NotificationWorkerService");
		// The worker thread is not joined. It exits after its current pass, because sendEvent also
		// fails once started is false.
		this.apiClient.stop();
		started = false;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public boolean isAlive() {
		return notificationWorkerThread.isAlive();
	}

	@Override
	public void run() {
		LOGGER.info("Starting NotificationWorkerService");
		while (started) {
			try {
				// The polling interval: an event added just after a pass waits about 500 ms before
				// the next one.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then stops the service and leaves the loop whether
				// or not stop throws.
				Thread.currentThread().interrupt();
				try {
					this.stop();
					break;
				} catch (LifecycleException le) {
					LOGGER.warn("Ungraceful stop of NotificationWorkerService", le);
					break;
				}
			}

			try {
				if (this.apiClient.isStarted()) {
					while (!this.notificationEventQueue.isEmpty()) {
						// peek and remove only after success keep a failed event at the head, so
						// delivery order is kept and nothing is skipped.
						NotificationEvent event = this.notificationEventQueue.peek();
						if (sendEvent(event)) {
							LOGGER.debug("Event sent successfully :: " + event.getDescription());
							this.notificationEventQueue.remove();
						} else {
							LOGGER.debug("Event sent failed :: " + event.getDescription());
							// retry on the next cycle
							break;
						}
					}
				} else {
					LOGGER.debug("Api Client not started");
				}
			} catch (NoSuchMethodError e) {
				LOGGER.error("Event Queue corrupted, some events could be lost");
			}

		}

		LOGGER.info("Exiting NotificationWorkerService");
	}

	/**
	 * Returns true only when both this service and the client are started and the API response
	 * status is not an error. Exceptions from the client are logged and count as a failed send.
	 */
	private boolean sendEvent(NotificationEvent event) {
		SendEventResponse response;
		boolean eventSent = false;
		if (started && this.apiClient.isStarted()) {
			try {
				 response = this.apiClient.sendEvent(event);
					if (response.getStatus().isError()) {
						LOGGER.error("NotificationWorkerService :: Error sending Event to OneLogin, Response = "
								+ response.toString());
					} else {
						eventSent = true;
					}
				} catch (ApiClientException e) {
					LOGGER.error("Error sending Event to OneLogin", e);
				}
		} else {
			LOGGER.warn("NotificationServiceManager: Unable to send Event to OneLogin, Service hasn't started. ");
		}
		return eventSent;
	}
}
