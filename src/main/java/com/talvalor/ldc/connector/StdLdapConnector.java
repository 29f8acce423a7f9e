/*
 * Builds the parts of an LDAP connector from one on-premise configuration and drives them from a
 * single event loop. The constructor wires shared objects into the sync, auth, notification,
 * health, admin and connector event services: one event queue with a listener built over it, one
 * mutable status record and one mutable service provider. run() is the entry point: it starts the
 * services, retries loading the initial configuration, queues that configuration as a reload event
 * and then polls the queue, passing events to the managers until stop() clears the started flag.
 * The started flag is volatile so that stop() or destroy() called from another thread ends the
 * loops in run().
 */
package com.talvalor.ldc.connector;

import com.talvalor.ldc.admin.AdminService;
import com.talvalor.ldc.admin.JettyWebServerAdminService;
import com.talvalor.ldc.auth.LdapAuthServiceManager;
import com.talvalor.ldc.auth.StdLdapAuthServiceManager;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.common.version.Version;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.ConfigurationService;
import com.talvalor.ldc.config.ConfigurationServiceException;
import com.talvalor.ldc.config.OnPremApiConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.config.StdConfigurationService;
import com.talvalor.ldc.connector.event.AuthReqConnectorEvent;
import com.talvalor.ldc.connector.event.ConnectorEvent;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.ConnectorEventQueue;
import com.talvalor.ldc.connector.event.ConnectorEventService;
import com.talvalor.ldc.connector.event.DeleteUserConnectorEvent;
import com.talvalor.ldc.connector.event.DemoteConnectorEvent;
import com.talvalor.ldc.connector.event.PingConnectorEvent;
import com.talvalor.ldc.connector.event.PromoteConnectorEvent;
import com.talvalor.ldc.connector.event.PwdChangeConnectorEvent;
import com.talvalor.ldc.connector.event.PwdResetConnectorEvent;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;
import com.talvalor.ldc.connector.event.ServerConnectedConnectorEvent;
import com.talvalor.ldc.connector.event.StdConnectorEventListener;
import com.talvalor.ldc.connector.event.StdConnectorEventQueue;
import com.talvalor.ldc.connector.event.StopConnectorEvent;
import com.talvalor.ldc.connector.event.SupermuxConnectorEventService;
import com.talvalor.ldc.connector.event.SynchronizeUsersConnectorEvent;
import com.talvalor.ldc.connector.event.UpdateUsersConnectorEvent;
import com.talvalor.ldc.connector.event.UserDeletedConnectorEvent;
import com.talvalor.ldc.connector.event.UserSetStatusConnectorEvent;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.event.NotificationEventService;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.event.StdNotificationServiceManager;
import com.talvalor.ldc.health.HealthServiceManager;
import com.talvalor.ldc.health.StdHealthServiceManager;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.scheduler.UpdateUsersTask;
import com.talvalor.ldc.service.ImmutableServiceProvider;
import com.talvalor.ldc.service.MutableServiceProvider;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.sync.StdUserSyncManagerService;
import com.talvalor.ldc.sync.UserSyncManagerService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main class in the LdapConnector.
 */
public class StdLdapConnector implements LdapConnector {

	private static final Logger LOGGER = LoggerFactory.getLogger(StdLdapConnector.class);

	private OnPremConfiguration m_onPremConfig = null;

	private ConnectorEventQueue m_eventQueue = null;

	private ConnectorEventListener m_eventListener = null;

	private ConfigurationService m_configurationService = null;

	/**
	 * Set true only at the end of start() and set false at the top of stop(); volatile so a stop()
	 * from another thread is seen by the polling and retry loops in run().
	 */
	private volatile boolean m_isStarted = false;
	
	private ConnectorEventService m_connectorEventService = null;
	
	private UserSyncManagerService m_userSyncManagerService = null;

	private LdapAuthServiceManager m_ldapAuthServiceManager = null;

	private NotificationServiceManager m_notificationServiceManager = null;

	private HealthServiceManager m_healthServiceManager = null;

	/**
	 * Holds only the configuration service when the immutable provider is built in the
	 * constructor; the health and auth managers receive this mutable object itself.
	 */
	private MutableServiceProvider m_mutableServiceProvider = null;

	/**
	 * One status record shared by the sync and auth managers and updated by run() when the initial
	 * configuration loads; the connector event service receives an immutable status built from it.
	 */
	private MutableLdapConnectorStatus m_mutableLdapConnectorStatus = null;

	private AdminService m_adminService = null;

	private final UpdateUsersTask updateUsersTask;

	/**
	 * Single-thread scheduler that runs updateUsersTask periodically once start() succeeds; it is
	 * shut down at the end of stop().
	 */
	private final ScheduledExecutorService scheduledExecutor;

	public StdLdapConnector(OnPremConfiguration onPremConfig) throws ConfigurationException {
		// A null configuration is rejected before any part is built, so every later constructor
		// receives a non-null value.
		if (onPremConfig == null) {
			throw new ConfigurationException("Invalid null OnePremLdapConnectorConfig");
		}

		// The queue is created first because the listener is built over it, and that listener is
		// later passed to the connector event service, the admin service and the update task.
		m_eventQueue = new StdConnectorEventQueue();
		m_eventListener = new StdConnectorEventListener(m_eventQueue);

		m_onPremConfig = onPremConfig;

		m_mutableLdapConnectorStatus = new MutableLdapConnectorStatus();
		LdapConnectorStatus connectorStatus = new ImmutableLdapConnectorStatus(m_mutableLdapConnectorStatus);

		m_mutableServiceProvider = new MutableServiceProvider();

		// The configuration service is registered in the mutable provider before the health and
		// auth managers are given that provider.
		m_configurationService = new StdConfigurationService(onPremConfig);
		m_mutableServiceProvider.setConfigurationService(m_configurationService);

		m_notificationServiceManager = new StdNotificationServiceManager(onPremConfig);
	
		m_healthServiceManager = new StdHealthServiceManager(onPremConfig,
				m_mutableServiceProvider);

		m_userSyncManagerService = new StdUserSyncManagerService(onPremConfig,
				m_configurationService,
				m_mutableLdapConnectorStatus,
				m_notificationServiceManager,
				m_healthServiceManager
				);
		
		m_ldapAuthServiceManager = new StdLdapAuthServiceManager(onPremConfig,
				m_mutableServiceProvider,
				m_mutableLdapConnectorStatus,
				m_notificationServiceManager);

		ServiceProvider serviceProvider = null;
		try {
			// A ServiceProviderException from building the immutable provider is rethrown as a
			// ConfigurationException, so callers of the constructor deal with one exception type.
			serviceProvider = new ImmutableServiceProvider(m_mutableServiceProvider);
		}
		catch (ServiceProviderException e) {
			throw new ConfigurationException("Error creating ImmutableServiceProvider", e);
		}
		// The connector event service gets only the API part of the configuration, plus the
		// immutable status and provider built above.
		OnPremApiConfiguration onPremApiConfig = m_onPremConfig.getApiConfiguration();
		m_connectorEventService = new SupermuxConnectorEventService(onPremApiConfig,
				connectorStatus,
				m_eventListener,
				serviceProvider);

		m_adminService = new JettyWebServerAdminService(m_onPremConfig, m_eventListener);

		// The task and scheduler are created here, but nothing is scheduled until start() has
		// started every service.
		updateUsersTask = new UpdateUsersTask(m_eventListener);
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Stop the LdapConnector
	 */
	@Override
	public void stop() {
		// This guard makes repeated calls harmless: a second call, or a call before start()
		// finished, only logs a warning.
		if (!m_isStarted) {
			LOGGER.warn("stop(): ignoring request: not started");
			return;
		}
		LOGGER.info("LdapConnector Stopping");
		// Cleared before any service is stopped, so the retry wait and the event loop in run()
		// exit at their next check.
		m_isStarted = false;
		// The stop event goes out while the notification manager is still running; the manager
		// itself is stopped only after the other services.
		if (m_notificationServiceManager != null) {
			LOGGER.info("send stop event for to NotificationServiceManager");
			m_notificationServiceManager.sendStopEvent();
		}
		
		// Each service is stopped in its own try block, so a LifecycleException from one is logged
		// and the rest still stop.
		if (m_connectorEventService != null) {
			try {
				m_connectorEventService.stop();
			}
			catch (LifecycleException e) {
				LOGGER.warn("Ungraceful stop of ConnectorEventService", e);
			}
			m_connectorEventService = null;
		}

		if (m_adminService != null) {
			try {
				m_adminService.stop();
			}
			catch (LifecycleException e) {
				LOGGER.warn("Ungraceful stop of AdminService", e);
			}
		}
		
		if (m_ldapAuthServiceManager != null) {
			try {
				m_ldapAuthServiceManager.stop();
			}
			catch (LifecycleException e) {
				LOGGER.warn("Ungraceful stop of LdapAuthServiceManager", e);
			}
			// Nulling the configuration, auth, sync and notification references makes
			// validateServices() return early once stop() has run.
			m_ldapAuthServiceManager = null;
		}
		if (m_userSyncManagerService != null) {
			try {
				m_userSyncManagerService.stop();
			}
			catch (LifecycleException e) {
				LOGGER.warn("Ungraceful stop of UserSyncManagerService", e);
			}
			m_userSyncManagerService = null;
		}

		if (m_configurationService != null) {
			try {
				m_configurationService.stop();
			}
			catch (LifecycleException e) {
				LOGGER.warn("Ungraceful stop of ConfigurationService", e);
			}
			m_configurationService = null;
		}

		if (m_eventListener != null) {
			//
			// No explicit call to stop
			//
			m_eventListener = null;
		}
		// Clearing discards any events still waiting; run() no longer polls because m_isStarted is
		// already false.
		if (m_eventQueue != null) {
			LOGGER.info("clearing event queue");
			m_eventQueue.clear();
			m_eventQueue = null;
		}
		if (m_notificationServiceManager != null) {
			try {
				m_notificationServiceManager.stop();
			}
			catch (LifecycleException e) {
				LOGGER.warn("Ungraceful stop of NotificationService", e);
			}
			m_notificationServiceManager = null;
		}

		if (m_healthServiceManager != null) {
			try {
				m_healthServiceManager.stop();
			}
			catch (LifecycleException e) {
				LOGGER.warn("Ungraceful stop of Health Service", e);
			}
		}
		
		// shutdown() lets no further periodic runs of updateUsersTask start under the executor's
		// default policy; a run already under way is not interrupted.
		scheduledExecutor.shutdown();

		LOGGER.info("LdapConnector Stopped");
	}

	/**
	 * Prepare for destruction of the LdapConnector
	 */
	@Override
	public void destroy() {
		// stop() is called only when the connector is started, so destroying one that never
		// started or was already stopped just logs.
		if (m_isStarted) {
			stop();
		}
		LOGGER.info("LdapConnector destroyed");
	}

	/**
	 * Start the connector, load the initial configuration and process
	 * ConnectorEvents until the connector is stopped.
	 */
	@Override			
	public void run() {

		try {
			//
			// Start all components of the connector.
			//
			start();
		}
		catch (LdapConnectorException e) {
			LOGGER.error("FATAL: Error Starting LdapConnector, exiting", e);
			// The failure message is recorded in the connector health report before shutdown, so
			// health reporting shows why the connector exited.
			HealthReport.getInstance().getConnectorHealth().reportError(e.getMessage());
			// Stop whatever started before the failure.
			m_isStarted = true;
			// start() sets m_isStarted only after every service starts, so the line above forces
			// it true; otherwise stop() would ignore the request and the services already started
			// would keep running.
			stop();
			return;
		}

		// tries is used only in the log; it starts at 1 and goes up by one for each failed load.
		int tries = 1;
		Configuration config = null;
		boolean configAvailable = false;
		//
		// Load the initial configuration.
		//
		while ((m_isStarted) && (!configAvailable)) {
			try {
				LOGGER.info("Attempting to load initial connector Configuration: try=" + tries);
				// reloadConfiguration() must succeed before setCurrentConfiguration() runs; a
				// ConfigurationServiceException from either leaves configAvailable false and leads
				// to another attempt.
				config = m_configurationService.reloadConfiguration();
				m_configurationService.setCurrentConfiguration(config);
				configAvailable = true;

				// A primary configuration gives the ACTIVE profile and any other gives PASSIVE;
				// the status is also reset to disconnected, with no server address and reason code
				// 0.
				LdapConnectorProfile profile = config.isPrimary().booleanValue() ? LdapConnectorProfile.ACTIVE : LdapConnectorProfile.PASSIVE;
				m_mutableLdapConnectorStatus.setProfile(profile);
				m_mutableLdapConnectorStatus.setLdapServerIPAddress(null);
				m_mutableLdapConnectorStatus.setConnected(false);
				m_mutableLdapConnectorStatus.setConnectionErrorReasonCode(0);
				
				LOGGER.info("Successfully loaded initial connector Configuration");
			}
			catch (ConfigurationServiceException e) {
				LOGGER.error("Error loading initial LdapConnector Configuration: retrying in 5 seconds", e);
				tries++;
				// The 5000 ms wait is split into 500 ms sleeps that recheck m_isStarted, so stop()
				// ends the wait within about half a second. For example, after try 1 fails, tries
				// becomes 2 and about ten sleeps pass before try 2. An InterruptedException is
				// ignored, so an interrupt only shortens one sleep.
				long waitMsecs = 5000;
				long currentTime = System.currentTimeMillis();
				long endTime = currentTime + waitMsecs;
				while ((m_isStarted) && (currentTime < endTime)) {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e1) {
						//  ignore failure
					}
					currentTime = System.currentTimeMillis();
				}
			}
		}
		
		// This is reached with m_isStarted false only if stop() ran during the configuration
		// retries; the event queue has then been cleared and released, so run() returns without
		// using it.
		if (!m_isStarted) {
			LOGGER.info("The connector has been stopped");
			return;
		}

		//
		// Enqueue the initial Configuration
		//
		ReloadedConfigConnectorEvent bootstrapEvent = new ReloadedConfigConnectorEvent(this, "initial-id", config);
		// The initial configuration goes through the queue as a RELOADED_CONFIG event, so the
		// managers receive it by the same path as later reloads; it is queued before the connector
		// event service starts.
		m_eventQueue.put(bootstrapEvent);

		try {
			// A failure here is only logged, and the loop below still runs.
			m_connectorEventService.start();
		} catch (LifecycleException e) {
			LOGGER.error("Error starting the ConnectorEventServie", e);
		}

		while (m_isStarted) {
			try {
				// The 5 second timeout bounds how long the loop waits before it rechecks
				// m_isStarted and calls validateServices().
				ConnectorEvent event = m_eventQueue.poll(5, TimeUnit.SECONDS);
				if (event == null) {
					//  poll timed out
					LOGGER.debug("Timed out waiting for a ConnectorEvent");
					continue;
				}
				else {

					LOGGER.debug("Received event=" + event);

					switch (event.getType()) {
					// stop() clears m_isStarted and nulls the services, so this iteration's
					// validateServices() returns early and the loop ends.
					case STOP: {
						LOGGER.info("Handling ConnectorEvent: STOP");
						StopConnectorEvent stopEvent = (StopConnectorEvent) event;
						handle(stopEvent);
						break;
					}
					case RELOADED_CONFIG:
						LOGGER.info("Handling ConnectorEvent: RELOADED_CONFIG");
						// Each reloaded configuration goes to four managers: user sync, LDAP auth,
						// notification and health. The instanceof check skips an event whose class
						// does not match its type.
						if (event instanceof ReloadedConfigConnectorEvent) {
							ReloadedConfigConnectorEvent castEvent = (ReloadedConfigConnectorEvent) event;
							m_userSyncManagerService.enqueue(castEvent);
							m_ldapAuthServiceManager.enqueue(castEvent);
							m_notificationServiceManager.enqueue(castEvent);
							m_healthServiceManager.enqueue(castEvent);
						}
						configAvailable = true;
						break;
					// Authentication, status, password, ping and server-connected events are only
					// logged here; this loop does not forward them.
					case AUTH_REQ: 
						if (event instanceof AuthReqConnectorEvent) {
							AuthReqConnectorEvent authReqEvent = (AuthReqConnectorEvent) event;
							LOGGER.info("Received Authentication Request event: username=" + authReqEvent.getUsername());
						}
						break;

					case USER_SET_STATUS: {
						UserSetStatusConnectorEvent ussEvent = (UserSetStatusConnectorEvent) event;
						LOGGER.info("Received User Set Status event: " + ussEvent.getUsername() + ", set Status=" + ussEvent.getAccountStatus());
						break;
					}

					case PWDCHANGE_REQ:
						if (event instanceof PwdChangeConnectorEvent) {
							PwdChangeConnectorEvent pwcEvent = (PwdChangeConnectorEvent) event;
							LOGGER.info("Received Password Change Request event: username=" + pwcEvent.getUsername());
						}
						break;
					case PWDRESET_REQ:
						if (event instanceof PwdResetConnectorEvent) {
							PwdResetConnectorEvent pwrEvent = (PwdResetConnectorEvent) event;
							LOGGER.info("Received Password Reset Request event: username=" + pwrEvent.getUsername());
						}
						break;

					case PING: {
						PingConnectorEvent pingEvent = (PingConnectorEvent) event;
						LOGGER.info("Received Ping Request event");
						break;
					}

					case SERVER_CONNECTED: {
						ServerConnectedConnectorEvent scEvent = (ServerConnectedConnectorEvent) event;
						LOGGER.info("Received Server Connected event");
						break;
					}

					// Sync-related events go through the handle overloads below to the user sync
					// manager's queue.
					case SYNCHRONIZE_USERS: {
						SynchronizeUsersConnectorEvent suEvent = (SynchronizeUsersConnectorEvent) event;
						LOGGER.info("Received Synchronize Users event");
						handle(suEvent);
						break;
					}

					case UPDATE_USERS: {
						UpdateUsersConnectorEvent uuEvent = (UpdateUsersConnectorEvent) event;
						LOGGER.info("Received Update Users event");
						handle(uuEvent);
						break;
					}

					case USER_DELETED: {
						UserDeletedConnectorEvent udEvent = (UserDeletedConnectorEvent) event;
						LOGGER.info("Received User Deleted event: externalId=" + udEvent.getExternalId() + ", userDN=" + udEvent.getDN());
						handle(udEvent);
						break;
					}

					case DELETE_USER: {
						DeleteUserConnectorEvent duEvent = (DeleteUserConnectorEvent) event;
						LOGGER.info("Received Delete User event: externalId=" + duEvent.getExternalId() + ", userDN=" + duEvent.getDN());
						handle(duEvent);
						break;
					}

					case PROMOTE: {
						PromoteConnectorEvent promoteEvent = (PromoteConnectorEvent) event;
						LOGGER.info("Received Promote event");
						handle(promoteEvent);
						break;
					}

					case DEMOTE: {
						DemoteConnectorEvent demoteEvent = (DemoteConnectorEvent) event;
						LOGGER.info("Received Demote event");
						handle(demoteEvent);
						break;
					}
					// Any other event type is logged as a warning and dropped.
					default:
						LOGGER.warn("Unhandled ConnectorEvent: Type=" + event.getType());
						break;
					}
				}
			}
			catch (InterruptedException e) {
				//  probably awoken by something other than a poll() completion or timeout
				LOGGER.debug("Interrupted while waiting for a ConnectorEvent", e);
			}

			// Runs after every poll, including timeouts and interrupts, so a dead service stops
			// the connector within about one 5 second poll.
			validateServices();
		}
	}
	
	/**
	 * Checks the configuration, auth, sync, notification and admin services (not the health or
	 * connector event service) and stops the connector if any of them reports isAlive() false.
	 */
	private void validateServices() {
		//
		//  If any of the main service threads have unexpectedly has exited, stop the
		//  connector.
		//
		if ((m_configurationService == null)
				|| (m_ldapAuthServiceManager == null)
				|| (m_userSyncManagerService == null)
				|| (m_notificationServiceManager == null)
				|| (m_adminService == null)) {
			// A null reference here means stop() has already run, so there is nothing left to
			// check.
			return;
		}

		if ((!m_configurationService.isAlive())
				|| (!m_ldapAuthServiceManager.isAlive())
				|| (!m_userSyncManagerService.isAlive())
				|| (!m_notificationServiceManager.isAlive())
				|| (!m_adminService.isAlive())) {
			// The stop notification is sent only if the notification manager itself is still
			// alive; stop() then sends its own stop event as well.
			if ((m_notificationServiceManager != null)
					&& (m_notificationServiceManager.isAlive())) {
				m_notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_STOPPED,
						"LDAP Connector Unexpectedly Stopped"));
			}
			stop();
		}
	}

	/**
	 * Start the LdapConnector, any LdapConnector error results
	 * in a LdapConnectorException being thrown.
	 * 
	 * @throws LdapConnectorException
	 */
	private void start() throws LdapConnectorException {

		// run() handles this exception like any other start failure, including the call to stop()
		// that follows.
		if (m_isStarted) {
			throw new LdapConnectorException("LdapConnector is already started");
		}

		Version v = LdapConnectorVersion.getInstance();
		//
		//  Log an informational message about the software and its version.
		//
		LOGGER.info("Starting: " + v.getDescription());
		LOGGER.info("Version: " + v.getVersion());
		LOGGER.info("Release Date: " + v.getBuildDate());


		//
		//  Startup each of the main service threads.
		//
		try {
			// Start order is configuration, notifications, sync, auth, admin, then health. If a
			// later start throws, run() stops the connector again.
			m_configurationService.start();
		}
		catch (LifecycleException e) {
			throw new LdapConnectorException("FATAL Error starting the ConfigurationService", e);
		}

		try {
			m_notificationServiceManager.start();

			// The process-wide NotificationEventService is pointed at this manager right after the
			// manager starts, before the sync, auth and admin services start.
			NotificationEventService notificationEventService = NotificationEventService.getInstance();
			notificationEventService.initializeService(m_notificationServiceManager);
		}
		catch (LifecycleException e) {
			throw new LdapConnectorException("FATAL Error starting the NotificationManagerService", e);
		}

		try {
			m_userSyncManagerService.start();
		}
		catch (LifecycleException e) {
			throw new LdapConnectorException("FATAL Error starting the UserSyncManagerService", e);
		}

		try {
			m_ldapAuthServiceManager.start();
		}
		catch (LifecycleException e) {
			throw new LdapConnectorException("FATAL Error starting the LdapAuthServiceManager", e);
		}

		try {
			m_adminService.start();
		}
		catch (LifecycleException e) {
			throw new LdapConnectorException("FATAL Error starting the AdminService", e);
		}

		try {
			m_healthServiceManager.start();
		}
		catch (LifecycleException e) {
			throw new LdapConnectorException("FATAL Error starting the HealthServiceManager", e);
		}

		LOGGER.info("Starting Scheduled Executor");
		// The first run comes after one full period, and then the task repeats every
		// UpdateUsersTask.PERIOD_IN_MIN minutes at a fixed rate.
		scheduledExecutor.scheduleAtFixedRate(updateUsersTask, UpdateUsersTask.PERIOD_IN_MIN, UpdateUsersTask.PERIOD_IN_MIN, TimeUnit.MINUTES);

		LOGGER.info("CONNECTOR: Started");

		// Set only after every start above has succeeded; if any of them threw, the flag stays
		// false and run() must force it true before it can clean up.
		m_isStarted = true;

		m_notificationServiceManager.sendStartEvent();
	}

	/**
	 * Each handle overload is called from the switch in run() on that loop's thread; each logs
	 * again and hands the event to one or more manager queues.
	 */
	private void handle(StopConnectorEvent event) {
		LOGGER.debug("Handling StopConnectorEvent: " + event);
		// stop() may be called from inside the event loop: it clears m_isStarted, so the loop
		// exits after this iteration.
		stop();
	}

	private void handle(SynchronizeUsersConnectorEvent event) {
		LOGGER.info("Received Synchronize Users event");
		m_userSyncManagerService.enqueue(event);
	}

	private void handle(UpdateUsersConnectorEvent event) {
		LOGGER.info("Received Update Users event");
		m_userSyncManagerService.enqueue(event);
	}

	private void handle(UserDeletedConnectorEvent event) {
		LOGGER.info("Received User Deleted event");
		m_userSyncManagerService.enqueue(event);
	}

	private void handle(DeleteUserConnectorEvent event) {
		LOGGER.info("Received DeleteUser event");
		m_userSyncManagerService.enqueue(event);
	}

	private void handle(PromoteConnectorEvent event) {
		LOGGER.info("Received Promote event");
		m_userSyncManagerService.enqueue(event);
	}

	/**
	 * Among these overloads, only demote events go to two managers: user sync first, then
	 * notification.
	 */
	private void handle(DemoteConnectorEvent event) {
		LOGGER.info("Received Demote event");
		m_userSyncManagerService.enqueue(event);
		m_notificationServiceManager.enqueue(event);
	}
}
