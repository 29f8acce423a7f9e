/*
 * Coordinates notification delivery. A control thread takes ConnectorEvents from a private queue,
 * while sendEvent lets any thread add NotificationEvents to an unbounded queue. The first reload
 * event handled while UNCONFIGURED builds an ApiClient and starts a NotificationWorkerService that
 * drains that queue; the state then becomes RUNNING. Later reloads only record the configuration
 * and queue a reload notice, and a demote queues a fail-over notice. Events added before the
 * worker exists stay queued until it starts. stop and startServices both lock this object, so the
 * services are either published before stop releases them or stopped by startServices.
 */
package com.talvalor.ldc.event;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.LdcV2ApiClient;
import com.talvalor.ldc.api.LdcV2ApiClientConfig;
import com.talvalor.ldc.common.http.HttpClientProviderConfig;
import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ApiConfiguration;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.OnPremApiConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.config.OnPremServicesConfiguration;
import com.talvalor.ldc.connector.event.ConnectorEvent;
import com.talvalor.ldc.connector.event.ConnectorEventQueue;
import com.talvalor.ldc.connector.event.DemoteConnectorEvent;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;
import com.talvalor.ldc.connector.event.StdConnectorEventQueue;
import com.talvalor.ldc.connector.event.StopConnectorEvent;
import com.talvalor.ldc.util.StringUtils;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdNotificationServiceManager implements NotificationServiceManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(StdNotificationServiceManager.class);

	/**
	 * The state starts as UNCONFIGURED and becomes RUNNING only after startServices succeeds;
	 * destroy sets it to null.
	 */
	enum FiniteState {

		UNCONFIGURED("Unconfigured"), RUNNING("Running");

		private String description;

		private FiniteState(String description) {
			this.description = description;
		}

		String getDescription() {
			return description;
		}

	}

	private FiniteState currentState;
	private ConnectorEventQueue eventQueue;
	private Thread controlThread;
	/**
	 * Volatile so that the control thread and startServices see the write made by stop().
	 */
	private volatile boolean started;

	/**
	 * Created once and passed to each worker that startServices creates, so events already queued
	 * survive until some worker drains them.
	 */
	private final Queue<NotificationEvent> notificationEventQueue;
    private NotificationWorkerService notificationWorkerService;

	private final OnPremConfiguration onPremConfig;
	private Configuration currentConfiguration;

	private ApiClient apiClient;

	public StdNotificationServiceManager(OnPremConfiguration onPremConfig) throws ConfigurationException {
		if (onPremConfig == null) {
			throw new ConfigurationException("null OnPremConfiguration");
		}
		this.onPremConfig = onPremConfig;

		// The control thread is created here with this object as its Runnable, so start can launch
		// it only once.
		eventQueue = new StdConnectorEventQueue();
		controlThread = new Thread(this, "notification-manager-main");

		started = false;

		notificationEventQueue = new LinkedBlockingQueue<NotificationEvent>();

		currentConfiguration = null;
		currentState = FiniteState.UNCONFIGURED;
	}

	@Override
	public void start() throws LifecycleException {
		if (started) {
			LOGGER.warn("start(): ignoring request: already started");
			return;
		}

		LOGGER.debug("start(): starting control thread: " + controlThread.getName());
		started = true;

		controlThread.start();

	}

	@Override
	public void stop() throws LifecycleException {
		if (!started) {
			LOGGER.warn("stop(): ignoring request: not started");
			return;
		}
		LOGGER.info("StdNotificationServiceManager Stopping");
		// Clearing started and releasing the services happen under the same lock that
		// startServices takes before publishing. Services that startServices is still building are
		// therefore either stopped here or discarded there.
		synchronized (this) {
			started = false;
			stopServices(apiClient, notificationWorkerService);
			apiClient = null;
			notificationWorkerService = null;
		}
		LOGGER.info("StdNotificationServiceManager Stopped");
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	/**
	 * Reports alive whenever not started. When started, it reports alive only while the control
	 * thread is still running.
	 */
	@Override
	public boolean isAlive() {
		boolean alive = true;
		if (started) {
			alive = controlThread.isAlive() && !Thread.State.TERMINATED.equals(controlThread.getState());
		}

		return alive;
	}

	@Override
	public void run() {
		LOGGER.debug("run(): Started the NotificationServiceManager");
		while (started) {
			try {
				// The 5-second timeout lets the loop recheck started, so the thread exits within
				// about five seconds of stop().
				ConnectorEvent event = eventQueue.poll(5, TimeUnit.SECONDS);
				if (event == null) {
					LOGGER.debug("Timed out waiting for a ConnectorEvent");
					continue;
				}
				LOGGER.debug("Received event=" + event);
				switch (event.getType()) {
				// A STOP event gets no handling here; the loop keeps running until stop() clears
				// started.
				case STOP:
					StopConnectorEvent stopEvent = (StopConnectorEvent) event;
					break;
				case RELOADED_CONFIG:
					LOGGER.info("Handling ConnectorEvent: RELOADED_CONFIG");
					// The instanceof guard skips an event whose type tag does not match its class,
					// rather than letting the cast throw.
					if (event instanceof ReloadedConfigConnectorEvent) {
						ReloadedConfigConnectorEvent castEvent = (ReloadedConfigConnectorEvent) event;
						this.handle(castEvent);
					}
					break;
				case DEMOTE:
					LOGGER.info("Handling ConnectorEvent: DEMOTE");
					if (event instanceof DemoteConnectorEvent) {
						DemoteConnectorEvent castEvent = (DemoteConnectorEvent) event;
						this.handle(castEvent);
					}
					break;
				default:
					LOGGER.warn("Unhandled ConnectorEvent: Type=" + event.getType());
				}
			} catch (InterruptedException e) {
				LOGGER.debug("Interrupted while waiting for a ConnectorEvent", e);
			}
		}
		LOGGER.debug("run(): Exited the LdapAuthServiceManagerService");
	}

	@Override
	public void enqueue(ReloadedConfigConnectorEvent event) {
		eventQueue.put(event);
	}

	@Override
	public void enqueue(DemoteConnectorEvent event) {
		eventQueue.put(event);
	}

	/**
	 * The queue was created without a capacity, so add throws IllegalStateException only at
	 * Integer.MAX_VALUE entries; the event is then dropped with a debug log.
	 */
	@Override
	public void sendEvent(NotificationEvent event) {
		LOGGER.debug("Adding new Event to Notification Queue :: " + event.getDescription());
		try {
			this.notificationEventQueue.add(event);
		} catch (IllegalStateException e) {
			LOGGER.debug("Notification Event Queue is in an illegal State", e);
		}
	}
	
	@Override
	public void sendStartEvent() {
	    this.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_STARTED,"LDAP Connector Started"));
	}
	
	@Override
    public void sendStopEvent() {
        this.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_STOPPED,"LDAP Connector Stopped"));
    }

	/**
	 * Errors from stop are logged, not thrown, so cleanup always goes on to clear the state.
	 */
	@Override
	public void destroy() {
		if (this.isStarted()) {
			try {
				this.stop();
			} catch (LifecycleException e) {
				LOGGER.error("Error on cleanup of StdNotificationServiceManager", e);
			}
		}
		currentState = null;
	}

	/**
	 * In UNCONFIGURED, a failed start leaves the state unchanged, so the next reload retries. In
	 * RUNNING, the new configuration is only recorded; the running client keeps the settings it
	 * was built with.
	 */
	private void handle(ReloadedConfigConnectorEvent event) {
		LOGGER.debug("Reconfigure NotificationServiceManager from current state: " + currentState);

		Configuration config = event.getConfiguration();
		switch (currentState) {
		case UNCONFIGURED:
			if (startServices(config)) {
				currentConfiguration = config;
			}
			break;
		case RUNNING:
			currentConfiguration = config;
			this.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_CONFIG_RELOAD,"Configuration has been reloaded"));
			break;
		default:
			LOGGER.warn("Ignoring Unhandled FiniteState: " + currentState);
		}

		LOGGER.debug("Done Configuration NotificationServiceManager: new state=" + currentState);
	}
	
	//Sends a fail-over event when the connector is demoted
	private void handle(DemoteConnectorEvent event){
	    // The token comes from the on-prem API configuration, not from any reloaded one, and
	    // StringUtils.mask is applied to it before it enters the description.
	    this.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_FAIL_OVER,"Connector with token " + StringUtils.mask(onPremConfig.getApiConfiguration().getToken()) + " has been demoted"));
    }

	/**
	 * Order: create the client, start it and confirm isStarted, then create the worker, start it
	 * and confirm. Every step works on locals; on any failure it stops whatever was started and
	 * returns false, so the fields change only when all steps succeed.
	 */
	private boolean startServices(Configuration config) {

		ApiClient localApiClient = null;
		NotificationWorkerService localNotificationWorkerService = null;

		try {
			localApiClient = createApiClient(config);
        } catch (ConfigurationException e) {
			LOGGER.error("startPrimaryServices(): failed on: create ApiClient", e);
			// The worker is still null at this point; stopServices skips null arguments.
			stopServices(localApiClient, localNotificationWorkerService);
			localApiClient = null;
			return false;
        }

		try {
			localApiClient.start();
        } catch (LifecycleException e) {
			LOGGER.error("startPrimaryServices(): failed on: start ApiClient", e);
			stopServices(localApiClient, localNotificationWorkerService);
			localApiClient = null;
			return false;
        }
		if (!localApiClient.isStarted()) {
			LOGGER.error("startPrimaryServices():  failed: ApiClient is not really started");
			stopServices(localApiClient, localNotificationWorkerService);
			localApiClient = null;
			return false;
		}

		try {
			localNotificationWorkerService = new NotificationWorkerService(notificationEventQueue, localApiClient);
        } catch (ConfigurationException e) {
			LOGGER.error("startPrimaryServices(): failed on: create NotificationWorkerService", e);
			stopServices(localApiClient, localNotificationWorkerService);
			localApiClient = null;
			return false;
        }

		try {
			localNotificationWorkerService.start();
        } catch (LifecycleException e) {
			LOGGER.error("startPrimaryServices(): failed on: start NotificationWorkerService", e);
			stopServices(localApiClient, localNotificationWorkerService);
			localApiClient = null;
			return false;
        }
		if (!localNotificationWorkerService.isStarted()) {
			LOGGER.error("startPrimaryServices():  failed: NotificationWorkerService is not really started");
			stopServices(localApiClient, localNotificationWorkerService);
			localApiClient = null;
			return false;
		}


		// Rechecks started under the lock. If stop() ran while the services were being built, they
		// are stopped and not published, so no client outlives the manager.
		synchronized (this) {
			if (!started) {
				stopServices(localApiClient, localNotificationWorkerService);
				return false;
			}
			// Save the config and clients.
			currentConfiguration = config;
			apiClient = localApiClient;
			notificationWorkerService = localNotificationWorkerService;
			currentState = FiniteState.RUNNING;
		}
		LOGGER.info("startServices(): successfully started Primary services");
		return true;
	}

	/**
	 * The two stops run independently: a LifecycleException from the client is logged, and the
	 * worker is still stopped. Null or already stopped arguments are skipped.
	 */
	private void stopServices(ApiClient localApiClient, NotificationWorkerService localNotificationWorkerService) {

		try {
			if (localApiClient != null && localApiClient.isStarted()) {
				localApiClient.stop();
			}
		} catch (LifecycleException e) {
			LOGGER.error("Error on cleanup of ApiClient", e);
		}

		try {
			if (localNotificationWorkerService != null && localNotificationWorkerService.isStarted()) {
				localNotificationWorkerService.stop();
			}
		} catch (LifecycleException e) {
			LOGGER.error("Error on cleanup of NotificationWorkerService", e);
		}
	}

	/**
	 * Combines on-prem settings (base URL, TLS protocol, proxy, verbose flag, pool properties)
	 * with the API configuration of the given config. A malformed pool property throws
	 * ConfigurationException, which startServices logs before returning false.
	 */
	private ApiClient createApiClient(Configuration config) throws ConfigurationException {

		ApiClient client = null;

		OnPremApiConfiguration onPremApiConfig = this.onPremConfig.getApiConfiguration();
		String apiBaseUrl = onPremApiConfig.getApiBaseUrl();
		boolean verbose = onPremConfig.getVerbose();
		ApiConfiguration apiConfig = config.getApiConfiguration();

		// Defaults used when a pool property is absent or empty.
		int maxConnections = 5;
		int idleConnectionTimeout = 30;
		int keepAliveSeconds = 30;

		String s;
		String propName;
		OnPremServicesConfiguration servicesConfig = onPremConfig.getServicesConfiguration();

		String poolName = "ldc-api";
		// Property names resolve to forms such as
		// ldc.http.connection.pool.ldc-api.max_connections. A value of "12" sets 12, while "abc"
		// throws.
		String propNamePrefix = "ldc.http.connection.pool." + poolName;

		propName = propNamePrefix + ".max_connections";
		s = servicesConfig.getProperty(propName);
		if (StringUtils.isNotEmpty(s)) {
			try {
				maxConnections = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new ConfigurationException(String.format(
					"Invalid value (%s) for configuration property: %s, must be an integer",
					s, propName));
			}
		}

		propName = propNamePrefix + ".idle_connection_timeout";
		s = servicesConfig.getProperty(propName);
		if (StringUtils.isNotEmpty(s)) {
			try {
				idleConnectionTimeout = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new ConfigurationException(String.format(
					"Invalid value (%s) for configuration property: %s, must be an integer",
					s, propName));
			}
		}

		propName = propNamePrefix + ".keep_alive_seconds";
		s = servicesConfig.getProperty(propName);
		if (StringUtils.isNotEmpty(s)) {
			try {
				keepAliveSeconds = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new ConfigurationException(String.format(
					"Invalid value (%s) for configuration property: %s, must be an integer",
					s, propName));
			}
		}

		HttpClientProviderConfig.Builder hb = new HttpClientProviderConfig.Builder();
		hb.maxConnections(maxConnections)
			.idleConnectionTimeout(idleConnectionTimeout)
			.keepAliveSeconds(keepAliveSeconds)
			.tlsProtocolName(onPremApiConfig.getTlsProtocolName())
			.verbose(verbose);
		// Proxy settings are passed to the builder only when the proxy is enabled; otherwise the
		// builder keeps its defaults.
		if (onPremApiConfig.isProxyEnabled()) {
			ProxyConfiguration proxyConfiguration = onPremApiConfig.getProxyConfiguration();
			hb.proxyEnabled(onPremApiConfig.isProxyEnabled())
				.proxyConfiguration(proxyConfiguration);
		}
		HttpClientProviderConfig httpClientProviderConfig = hb.build("LdcV2ApiClient");
		// In verbose mode the resulting HTTP settings are written to this class's logger.
		if (verbose) {
			httpClientProviderConfig.log(LOGGER);
		}

		LdcV2ApiClientConfig clientConfig = new LdcV2ApiClientConfig(
			apiBaseUrl, verbose, apiConfig, httpClientProviderConfig);

		// create the ApiClient
		client = new LdcV2ApiClient(clientConfig);


		return client;
	}

}
