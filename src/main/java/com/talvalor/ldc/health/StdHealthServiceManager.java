/*
 * Manages health reporting: a control thread polls an event queue every 5 seconds, and
 * RELOADED_CONFIG events move the manager from UNCONFIGURED to RUNNING by building and starting an
 * API client and a HealthReportLoopService. That loop service calls back into sendHealthReport
 * every 15 minutes. Each send checks LDAP reachability, serializes the shared HealthReport with
 * HealthReportJsonUtils, sends it through the client, logs telemetry and resets the report. stop()
 * tears down the loop service and client and returns to UNCONFIGURED but keeps the last
 * configuration, so a later start() rebuilds the services from it. apiClient and started are
 * volatile because the loop thread reads them while lifecycle calls change them.
 */
package com.talvalor.ldc.health;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.api.LdcV2ApiClient;
import com.talvalor.ldc.api.LdcV2ApiClientConfig;
import com.talvalor.ldc.api.SendHealthReportResponse;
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
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;
import com.talvalor.ldc.connector.event.StdConnectorEventQueue;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.util.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The StdHealthServiceManager implements the HealthServiceManager.
 */
public class StdHealthServiceManager implements HealthServiceManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(StdHealthServiceManager.class);
	
	// -------------------------------------------------------------------
	// Configuration and startup state
	// -------------------------------------------------------------------
	enum FiniteState {
		/**
		 * Initial state and the state after stop(); a reload event handled in this state starts
		 * the services.
		 */
		UNCONFIGURED("Unconfigured"), 
		/**
		 * Reached only when startServices succeeds; later reload events only replace the stored
		 * configuration.
		 */
		RUNNING("Running");

		private String description;

		FiniteState(String description) {
			this.description = description;
		}

		String getDescription() {
			return this.description;
		}
	};
	
	/**
	 * Written by handle() on the control thread and by start(), stop() and destroy() on the
	 * caller's thread.
	 */
	private FiniteState currentState;
	/**
	 * Filled by enqueue() from any thread and drained only by run() on the control thread.
	 */
	private ConnectorEventQueue eventQueue;
	/**
	 * Replaced in start() once the previous thread has left the NEW state, because a Java Thread
	 * can be started only once.
	 */
	private Thread controlThread;
	private volatile boolean started;
	/**
	 * Non-null only between a successful startServices and the next stop().
	 */
	private HealthReportLoopService healthReportLoopService;
	private final OnPremConfiguration onPremConfig;
	private final ServiceProvider serviceProvider;
	/**
	 * Last configuration that started services or was accepted while RUNNING; stop() keeps it so
	 * start() can rebuild from it.
	 */
	private Configuration currentConfiguration;
	/**
	 * Set only by startServices and cleared by stop(), which can happen while the loop thread is
	 * inside sendHealthReport.
	 */
	private volatile ApiClient apiClient;
	/**
	 * The instance returned by HealthReport.getInstance(); it collects metrics between sends, and
	 * sendHealthReport reinitializes it after each one.
	 */
	private HealthReport healthReport;
	
	// -------------------------------------------------------------------
	// Implementation - constructor and lifecycle
	// -------------------------------------------------------------------

	/**
	 * Creates a StdHealthServiceManager with the OnPrem configuration defined.
	 * @throws ConfigurationException on configuration of parameterization error
	 */
	public StdHealthServiceManager(OnPremConfiguration onPremConfig,
												ServiceProvider serviceProvider)  throws ConfigurationException {
		if(onPremConfig == null) {
			throw new ConfigurationException("null OnPremConfiguration");
		}
		
		this.onPremConfig = onPremConfig;
		this.serviceProvider = serviceProvider;
		this.eventQueue = new StdConnectorEventQueue();
		this.controlThread = new Thread(this, "health-service-manager-main");
		this.started = false;
		currentConfiguration = null;
		this.currentState = FiniteState.UNCONFIGURED;

		// the following block initializes the HealthReport for sending it to OneLogin at regular intervals.
		this.healthReport = HealthReport.getInstance();

	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.common.lifecycle.Lifecycle#start()
     */
	@Override
	public void start() throws LifecycleException {
        if (this.started) {
        	LOGGER.warn("start(): ignoring request: already started");
            return;
        }

        // A thread left from an earlier start() has already run, so a fresh one is created; the
        // NEW thread from the constructor is reused on the first start.
        if (this.controlThread.getState() != Thread.State.NEW) {
        	this.controlThread = new Thread(this, "health-service-manager-main");
        }
        LOGGER.debug("start(): starting control thread: "
                + this.controlThread.getName());
        // Set before the control thread starts, because run() exits at once if it reads started as
        // false.
        this.started = true;
        // True only after a stop() that followed a successful configuration: the state was reset
        // to UNCONFIGURED but the configuration kept, so services are rebuilt here without waiting
        // for a reload event. Before any reload event has been handled, currentConfiguration is
        // null and the services wait for one.
        if (this.currentState == FiniteState.UNCONFIGURED && this.currentConfiguration != null) {
        	startServices(this.currentConfiguration);
        }
        this.controlThread.start();
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.common.lifecycle.Lifecycle#stop()
     */
	@Override
	public void stop() throws LifecycleException {
		if(!this.started) {
			LOGGER.warn("stop(): ignoring request: not started");
			return;
		}
		
		LOGGER.info("StdHealthServiceManager Stopping");
		this.started = false;
		// started is cleared first, so the control loop exits within one 5 s poll. The loop
		// service is stopped as well; the services start again on the next start().
		if (this.healthReportLoopService != null) {
			try {
				this.healthReportLoopService.stop();
			} catch (LifecycleException e) {
				LOGGER.error("Error on cleanup of HealthReportLoopService", e);
			}
		}
		// Stops the client only if it was started; a failure is logged, not thrown.
		stopServices(this.apiClient);
		this.apiClient = null;
        this.healthReportLoopService = null;
		// Returning to UNCONFIGURED lets the next start() or reload event build fresh services.
		this.currentState = FiniteState.UNCONFIGURED;

		LOGGER.info("StdHealthServiceManager Stopped");
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.common.lifecycle.Lifecycle#isStarted()
     */
	@Override
	public boolean isStarted() {
		return started;
	}

	/* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */

	@Override
	public void run() {
        LOGGER.debug("run(): Started the HealthServiceManager");
 		while(started) {
			try {
				// reading from the event queue until receiving an event to process
				ConnectorEvent event = this.eventQueue.poll(5L, TimeUnit.SECONDS);
				
				// A null poll result means the 5 second timeout passed; the loop then rechecks
				// started, which bounds how long the thread runs after stop().
				if(event == null) {
					LOGGER.debug("Timed out waiting for a ConnectorEvent");
				}
				else {
					LOGGER.debug("Received event=" + event);

					switch (event.getType()) {
						case RELOADED_CONFIG:
							LOGGER.info("Handling ConnectorEvent: RELOADED_CONFIG");
							// An event typed RELOADED_CONFIG but of a different class is not
							// handled; only the info line above is logged.
							if(event instanceof ReloadedConfigConnectorEvent) {
								ReloadedConfigConnectorEvent castEvent = (ReloadedConfigConnectorEvent)event;
								handle(castEvent);
							}
							break;
	
						default:
							LOGGER.warn("Unhandled ConnectorEvent: Type=" + event.getType());
					}
				}
			} catch (InterruptedException e) {
				LOGGER.debug("Interrupted while waiting for a ConnectorEvent", e);
				// We will fall through at the top of the loop and check the exit flag.
			}
		}
		
        LOGGER.debug("run(): Exited the LdapAuthServiceManagerService");
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.health.HealthServiceManager#enqueue(com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent)
     */
	@Override
	public void enqueue(ReloadedConfigConnectorEvent event) {
		// Only queues the event; it is handled later on the control thread, and only while
		// started.
		this.eventQueue.put(event);
	}

	@Override
	public void sendHealthReport() {
		LOGGER.debug("Request Send Health Report");
		// Reachability is retested only while the report says LDAP is unreachable; a
		// ServiceProviderException leaves the flag false, so nothing is sent this round.
		if(!healthReport.getCanReachLDAP()) {
			try {
				healthReport.setCanReachLDAP(serviceProvider.getLdapAuthService().testLdapPool());
			} catch (ServiceProviderException e) {
				LOGGER.debug("HealthReportWorkerService ::: Error testing LDAP connection:", e);
			}
		}
		// The JSON is built and sent only when LDAP is reachable; the telemetry log and the
		// reinitialization below run in every case.
		if (healthReport.getCanReachLDAP()) {
			try {
				StringWriter writer = new StringWriter();
				HealthReportJsonUtils.write(healthReport, writer);
				String jsonHealthReport = writer.toString();
				// this.started is tested first. stop() nulls apiClient, so it is read once into a
				// local and the && skips the call when it is null or started is false.
				ApiClient localApiClient = this.apiClient;
				if (this.started && localApiClient != null && localApiClient.isStarted()) {
					try {
						// The token was copied from the OnPrem API configuration in startServices.
						Optional<SendHealthReportResponse> response = localApiClient.sendHealthReport(jsonHealthReport, healthReport.getToken());
				        // An empty Optional counts as a failure to send; a present response is
				        // logged only when its status is an error.
				        if(response.isPresent()) {
				        	if(response.get().getStatus().isError()) {
								LOGGER.error("HealthReportWorkerService :: Error sending HealthReport to OneLogin, Response = " + response.toString());
				        	}
				        }
				        else {
							LOGGER.error("HealthReportWorkerService :: Error sending HealthReport to OneLogin, unable to send");
				        }
					} catch (ApiClientException e) {
						LOGGER.error("Error sending HealthReport to OneLogin", e);
					}
				}
				else {
					LOGGER.warn("HealthReportWorkerService: Unable to send HealthReport to OneLogin, Service hasn't started. ");
				}			
				LOGGER.debug("\nhealthReportJson: \n\t " + jsonHealthReport);
			} catch (IOException e) {
				LOGGER.warn("StdHealthServiceManager::sendHealthReport " + "error when parse HealthReport to json, " +
						"cause: " + e.getMessage());
			}
		} else {
			LOGGER.debug("HealthReportWorkerService: LDC can't reach LDAP Server ");
		}
		// log telemetry data
		TelemetryLoggerHelper.logTelemetry(healthReport.toString());
		// create a new health report
		healthReport.init(currentConfiguration.isPrimary(), currentConfiguration.getLdapConfiguration().getBaseDn());
		healthReport.resetHealthMetrics();
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.health.HealthServiceManager#destroy()
     */
	@Override
	public void destroy() {
		// Stops first, so the loop service and client are shut down and the control loop is told
		// to exit before currentState is cleared.
		if(isStarted()) {
			try {
				stop();
			} catch (LifecycleException e) {
				LOGGER.error("Error on cleanup of StdNotificationServiceManager", e);
			}
		}
		this.currentState = null;
	}

	// -------------------------------------------------------------------
	// Internals
	// -------------------------------------------------------------------

	private void handle(ReloadedConfigConnectorEvent event) {
		LOGGER.debug("Reconfigure HealthServiceManager from current state: " + this.currentState);

		Configuration config = event.getConfiguration();
		switch (this.currentState) {
			case UNCONFIGURED:
				// From UNCONFIGURED the configuration is kept only when every service started; a
				// failure leaves both state and configuration unchanged, so the next reload event
				// tries again.
				if(startServices(config)) {
					this.currentConfiguration = config;
				}
				break;

			case RUNNING:
				// While RUNNING the configuration is only stored; the client and loop service keep
				// their old settings until a stop() and start() rebuild them from it.
				this.currentConfiguration = config;
				break;

			default:
				LOGGER.warn("Ignoring Unhandled FiniteState: " + this.currentState);
				break;
		}

		// Initiate the healthReport, unless the services failed to start
		if (currentConfiguration != null) {
			healthReport.setDirectoryId(currentConfiguration.getApiConfiguration().getDirectoryId());
			healthReport.setConnectorId(currentConfiguration.getConnectorId());
			// startServices sets the directory and connector ids but not the profile, so the
			// primary flag is applied here for both branches.
			healthReport.setProfile(currentConfiguration.isPrimary());
		}

		LOGGER.debug("Done Configuration HealthServiceManager: new state=" + this.currentState);
	}
	
	/**
	 * Builds and starts the API client, then creates and starts the loop service, working only on
	 * locals. Any failure stops the client if it was started and returns false, leaving the
	 * manager's fields untouched. The fields and the RUNNING state are committed together only
	 * after every step succeeds.
	 */
	private boolean startServices(Configuration config) {
		ApiClient localApiClient = null;
		HealthReportLoopService localHealthReportLoopService = null;

		try {
			localApiClient = createApiClient(config);
		} catch (ConfigurationException e) {
			LOGGER.error("startPrimaryServices(): failed on: create ApiClient", e);
			stopServices(localApiClient);
			localApiClient = null;
			return false;
		}
		
		try {
			localApiClient.start();
		} catch(LifecycleException e) {
			LOGGER.error("startPrimaryServices(): failed on: start ApiClient", e);
			stopServices(localApiClient);
			localApiClient = null;
			return false;
		}
		
		// A client whose start() returned without an exception but still reports not started is
		// treated as a failure.
		if(!localApiClient.isStarted()) {
			LOGGER.error("startPrimaryServices():  failed: ApiClient is not really started");
			stopServices(localApiClient);
			localApiClient = null;
			return false;
		}

		// Start HealthReportLoopService
		try {
			localHealthReportLoopService =	new HealthReportLoopService(this);
		} catch (ConfigurationException e) {
			LOGGER.error("startPrimaryServices(): failed on: create HealthReportLoopService", e);
			stopServices(localApiClient);
			localApiClient = null;
			return false;
		}

		try {
			// Starts the loop thread; its first report comes one full interval later.
			localHealthReportLoopService.start();;
		} catch (LifecycleException e) {
			LOGGER.error("startPrimaryServices(): failed on: start HealthReportLoopService", e);
			stopServices(localApiClient);
			localApiClient = null;
			return false;
		}

		// Transition to started state
		this.currentConfiguration = config;
		this.apiClient = localApiClient;
        this.healthReportLoopService = localHealthReportLoopService;
		this.currentState = FiniteState.RUNNING;
		
		// update the healthReport
		healthReport.setDirectoryId(currentConfiguration.getApiConfiguration().getDirectoryId());
		healthReport.setConnectorId(currentConfiguration.getConnectorId());
		// The token comes from the OnPrem API configuration, not from the reloaded configuration.
		healthReport.setToken(onPremConfig.getApiConfiguration().getToken());

		LOGGER.info("startServices(): successfully started Primary services");

		return true;
	}

	/**
	 * Null-safe and stops only a started client; a LifecycleException is logged and swallowed, so
	 * every failure path can call it.
	 */
	private void stopServices(ApiClient localApiClient) {
		try {
			if(localApiClient != null && localApiClient.isStarted()) {
				localApiClient.stop();
			}
		} catch (LifecycleException e) {
			LOGGER.error("Error on cleanup of ApiClient", e);
		}
	}

	// Create a client for OneLogin API calls
	private ApiClient createApiClient(Configuration config) throws ConfigurationException {
		// Base URL, TLS protocol, proxy and verbosity come from the OnPrem configuration; only the
		// ApiConfiguration comes from the reloaded configuration.
		final OnPremApiConfiguration onPremApiConfig = onPremConfig.getApiConfiguration();

		final String apiBaseUrl = onPremApiConfig.getApiBaseUrl();
		boolean verbose = onPremConfig.getVerbose();
		final ApiConfiguration apiConfig = config.getApiConfiguration();

		// Pool defaults; each one is replaced by its service property when that property is set.
		int maxConnections = 5;
		int idleConnectionTimeout = 30;
		int keepAliveSeconds = 30;

		OnPremServicesConfiguration servicesConfig = onPremConfig.getServicesConfiguration();
		String poolName = "ldc-api";
		// Property names are this prefix plus a suffix, for example
		// ldc.http.connection.pool.ldc-api.max_connections.
		final String propNamePrefix = "ldc.http.connection.pool." + poolName;
		String propName = propNamePrefix + ".max_connections";
		String s = servicesConfig.getProperty(propName);
		// A missing or empty value keeps the default; "10" sets maxConnections to 10, while "ten"
		// throws a ConfigurationException naming the property, which makes startServices return
		// false.
		if(StringUtils.isNotEmpty(s)) {
			try {
				maxConnections = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new ConfigurationException(String.format("Invalid value (%s) for configuration property: %s, must be an integer", s, propName));
			}
		}
		propName = propNamePrefix + ".idle_connection_timeout";
		s = servicesConfig.getProperty(propName);
		if(StringUtils.isNotEmpty(s)) {
			try {
				idleConnectionTimeout = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new ConfigurationException(String.format("Invalid value (%s) for configuration property: %s, must be an integer", s, propName));
			}
		}
		propName = propNamePrefix + ".keep_alive_seconds";
		s = servicesConfig.getProperty(propName);
		if(StringUtils.isNotEmpty(s)) {
			try {
				keepAliveSeconds = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new ConfigurationException(String.format("Invalid value (%s) for configuration property: %s, must be an integer", s, propName));
			}
		}

		HttpClientProviderConfig.Builder hb = new HttpClientProviderConfig.Builder();
		hb.maxConnections(maxConnections).idleConnectionTimeout(idleConnectionTimeout).keepAliveSeconds(keepAliveSeconds).
				tlsProtocolName(onPremApiConfig.getTlsProtocolName()).verbose(verbose);

		// Proxy settings are passed to the builder only when the proxy is enabled.
		if (onPremApiConfig.isProxyEnabled()) {
			final ProxyConfiguration proxyConfiguration = onPremApiConfig.getProxyConfiguration();
			hb.proxyEnabled(onPremApiConfig.isProxyEnabled()).proxyConfiguration(proxyConfiguration);
		}

		final HttpClientProviderConfig httpClientProviderConfig = hb.build("LdcV2ApiClient");
		if (verbose) {
			// With verbose on, the resolved HTTP client settings are written to this class's log.
			httpClientProviderConfig.log(LOGGER);
		}
		final LdcV2ApiClientConfig clientConfig = new LdcV2ApiClientConfig(apiBaseUrl, verbose, apiConfig, httpClientProviderConfig);

		return new LdcV2ApiClient(clientConfig);
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.common.lifecycle.Lifecycle#isAlive()
     */
	@Override
	public boolean isAlive() {
		// Reports true while not started; once started, alive means the control thread is running
		// and not TERMINATED.
		boolean alive = true;
		if (started) {
			alive = controlThread.isAlive() && !Thread.State.TERMINATED.equals(controlThread.getState());
		}
		return alive;
	}
}
