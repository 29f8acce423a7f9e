package com.talvalor.ldc.auth;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationDiff;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.ConfigurationService;
import com.talvalor.ldc.config.ConfigurationServiceException;
import com.talvalor.ldc.config.DirectoryCapabilities;
import com.talvalor.ldc.config.LdapConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.config.OnPremLdapConfiguration;
import com.talvalor.ldc.connector.MutableLdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEvent;
import com.talvalor.ldc.connector.event.ConnectorEventQueue;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;
import com.talvalor.ldc.connector.event.StdConnectorEventQueue;
import com.talvalor.ldc.connector.event.StopConnectorEvent;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.ldap.UnboundIdLdapClientConfig;
import com.talvalor.ldc.service.MutableServiceProvider;
import com.talvalor.ldc.service.ServiceProviderException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A LifecycleService implementation that controls the creation and
 * destruction of Standard Implementations of LdapAuthService
 */
public class StdLdapAuthServiceManager implements LdapAuthServiceManager
{
	/** Standard SLF4J LOGGER for this class */
	private final static Logger LOGGER = LoggerFactory.getLogger(StdLdapAuthServiceManager.class);
	
	/** The configuration specific to On-Prem Connector */
	private final OnPremConfiguration onPremConfig;
	
	/** The central ServiceProvider that stores shared services */
	private final MutableServiceProvider mutableServiceProvider;

	/** Manages the exposed Ldap Status information for the Connector */
	private final MutableLdapConnectorStatus mutableLdapConnectorStatus;
	
	/** Used by various Services to send important event based notifications */
	private final NotificationServiceManager notificationServiceManager;
	
	/** The current state of this object */
	enum FiniteState {
		
		/**
		 * The manager starts UNCONFIGURED and becomes RUNNING only after startServices succeeds.
		 */
		UNCONFIGURED("Unconfigured"),
		RUNNING("Running");
	
		/** Human readable description of the state */
		private String description;
		
		FiniteState(String description) {
			this.description = description;
		}
		
		String getDescription() {
			return description;
		}
	}//end FiniteState
	
	/** The current Finite State of this object */
	private FiniteState currentState;
	
	/** The last passed-In state of OneLogin Configuration from the OneLogin Service */
    private Configuration currentConfiguration;
    
	/** The LdapAuthService */
	private volatile LdapAuthService ldapAuthService;
	
    /** Queue of pending ConnectorEvents */
	private volatile ConnectorEventQueue eventQueue;
	
	/** Manages processing of background information, delegates out work on the queue */
	private Thread controlThread;
	
	/** Whether this thread has been started */
	private volatile boolean started;
	
	
	/**
	 * Constructor for a LdapAuthServiceManager Lifecyle object
	 * 
	 * @param onPremConfig The configuration specific to the On-Prem Connector
	 * @param mutableServiceProvider The global Service provider
	 * @param mutableLdapConnectorStatus The exposed Ldap Status information for the Connector
	 * @param notificationServiceManager Used to send event based notifications
	 */
	public StdLdapAuthServiceManager(OnPremConfiguration onPremConfig, MutableServiceProvider mutableServiceProvider, MutableLdapConnectorStatus mutableLdapConnectorStatus, NotificationServiceManager notificationServiceManager) 
		throws ConfigurationException 
	{
		
		if (onPremConfig == null) {
			throw new ConfigurationException("null OnPremConfiguration");
		}
		if (mutableServiceProvider == null) {
			throw new ConfigurationException("null MutableServiceProvider");
		}
		if (mutableLdapConnectorStatus == null) {
			throw new ConfigurationException("null MutableLdapConnectorStatus");
		}
		if (notificationServiceManager == null) {
			throw new ConfigurationException("null NotificationServiceManager");
		}
		
		this.onPremConfig = onPremConfig; 
		this.mutableServiceProvider = mutableServiceProvider;
		this.mutableLdapConnectorStatus = mutableLdapConnectorStatus;
		this.notificationServiceManager = notificationServiceManager;
		
	    eventQueue = new StdConnectorEventQueue();
	    
	    currentState = FiniteState.UNCONFIGURED;
	    
	    // The control thread runs this object's run() loop. It is created once, here.
	    controlThread = new Thread(this, "auth-service-manager");
	    
	    started = false;
	    
	}//end constructor
	
	
	/* (non-Javadoc)
	 * @see com.talvalor.ldc.common.lifecycle.LifecycleService#start()
	 */
	@Override
	public void start() throws LifecycleException {
		
		// A repeated start is ignored rather than starting the thread again.
		if (started) {
			LOGGER.warn("start(): ignoring request: already started");
			return;
		}
		
		
		LOGGER.debug("start(): starting control thread: " + controlThread.getName());
		started = true;
		
		controlThread.start();
		
	}//end start
	
	
	/* (non-Javadoc)
	 * @see com.talvalor.ldc.common.lifecycle.LifecycleService#stop()
	 */
	@Override
	public void stop() throws LifecycleException {
		
		// A stop before start, or a second stop, is ignored.
		if (!started) {
			LOGGER.warn("stop(): ignoring request: not started");
			return;
		}
		
		LOGGER.info("LdapAuthServiceManager Stopping");
		
		// prevent the run() method from continuing to process events
		started = false;
		
		// stop the configured instances of the core services
		stopServices(ldapAuthService);
		// Dropping the reference makes validateServices skip its check.
		ldapAuthService = null;
		
		// Pending events are discarded rather than processed.
		if (eventQueue != null) {
			LOGGER.info("clearing event queue");
			eventQueue.clear();
			eventQueue = null;
		}
		
		LOGGER.info("LdapAuthServiceManager Stopped");
		
	}//end stop
	
	
	/**
	 * Indicates whether service has been successfully started yet.
	 * 
	 * @return true if started, false otherwise
	 */
	@Override
	public boolean isStarted() {
		
		return started;
				
	}//end isStarted
	
	
	/**
	 * Indicates whether service is in a state to continue successfully processes requests.
	 * 
	 * @return true if alive, false otherwise
	 */
	@Override
	public boolean isAlive() {
	
		// A manager that has not been started counts as alive. Once started, it is alive only
		// while the control thread is.
		boolean alive = true;
		if (started) {
			
			alive = controlThread.isAlive() &&  
				    !Thread.State.TERMINATED.equals(controlThread.getState());
			
		}
		
		return alive;
				
	}//end isAlive
	
	
	/** 
	 * The main loop of background processing.
	 * This method runs within the controlThread and
	 * manages the processing of the following:
	 * 
	 * -ConnectorEvents Queue - currently only RELOADED_CONFIG events
	 */
	@Override
	public void run() {
		
		LOGGER.debug("run(): Started the LdapAuthServiceManager");
		
		while (started) {
			try {
				// Process Events from the OneLogin Service
			    ConnectorEvent event = eventQueue.poll(5, TimeUnit.SECONDS);
		    	if (event == null) {
		    		// timed out: validate the services and wait again
		    		LOGGER.debug("Timed out waiting for a ConnectorEvent");
			    }
		    	else {
		    		
		    		LOGGER.debug("Received event=" + event);
		    		switch (event.getType()) {
			    	
		    			case STOP:
		    				StopConnectorEvent stopEvent = (StopConnectorEvent) event;
		    				break;
			    	
		    			case RELOADED_CONFIG:
		    				LOGGER.info("Handling ConnectorEvent: RELOADED_CONFIG");
		    				// An event typed RELOADED_CONFIG that is not a
		    				// ReloadedConfigConnectorEvent is dropped without a log entry.
		    				if (event instanceof ReloadedConfigConnectorEvent) {
		    					ReloadedConfigConnectorEvent castEvent = (ReloadedConfigConnectorEvent) event; 
		    					handle(castEvent);
		    				}
		    				break;
			    	
		    			default:
		    				LOGGER.warn("Unhandled ConnectorEvent: Type=" + event.getType());
		    				break;
			    	
		    		}
			     }
			} catch (InterruptedException e) {
				// An interrupt does not end the loop. Only the started flag does, and validation
				// still runs after it.
				LOGGER.debug("Interrupted while waiting for a ConnectorEvent", e);
			}
			
			// Validate all the Services are still running
			validateServices();
				    
		}
		
		LOGGER.debug("run(): Exited the LdapAuthServiceManagerService");
		
	}//end run
	
	
	/**
	 * Enqueue the specified state recognized by a ConnectorEvent
	 * 
	 * @param event The object containing all information about the event
	 */
	@Override
	public void enqueue(ReloadedConfigConnectorEvent event) {

		// Null events are dropped silently.
		if (event == null) {
			return;
		}
		
		// Events arriving after the manager stopped are dropped.
		ConnectorEventQueue queue = eventQueue;
		if (queue == null) {
			return;
		}
		
		queue.put(event);
		
	}//end enqueue
	
	
	/**
	 * Cleanup any resources used by this object.
	 */
	@Override
	public void destroy() {
		
		LOGGER.debug("destroy(): Implement me!");
		
	}//end destroy
	
	
	/**
	 * Validates the state of all of the Services which will
	 * cause a failure if they have not started properly
	 */
	private void validateServices() {
		
		if (ldapAuthService == null) {
			return;
		}
		
		// A dead service sends a notification and then stops this whole manager from the control
		// thread itself. Because stop() clears the started flag, the run loop ends after this
		// pass.
		if (!ldapAuthService.isAlive()) {
			
			// If the notification manager is not alive, the manager stops without sending any
			// notice.
			if (notificationServiceManager != null && notificationServiceManager.isAlive()) {
				notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_STOPPED, "LDAP Connector Unexpectedly Stopped"));
			}
			
			try {
				stop();
			} catch (LifecycleException e) {
				LOGGER.error("Error while stopping the StdUserSyncManagerService after an unexpected general fail", e);
			}
			
		}
	}//end validateServices
	
	
	/**
	 * Execute the needed logic to complete a state transition to Configured State.
	 * 
	 * @param event The OneLogin ConnectorConfiguration that starts/stops/restarts the configuation for the Connector SYstem
	 */
	private void handle(ReloadedConfigConnectorEvent event) {
		
		LOGGER.debug("Reconfigure LdapAuthServiceManager from current state: " + currentState);
		
		Configuration config = event.getConfiguration();
		// A configuration with no LDAP section is ignored, and the state does not change. An
		// invalid section is only logged.
		if (config.getLdapConfiguration() != null) {
			
			if (config.getLdapConfiguration().isValid()) {
				
				switch (currentState) {
				
					case UNCONFIGURED:
					{
						// On failure the state stays UNCONFIGURED and the service provider is not
						// touched, so the next reload retries from scratch.
						if (startServices(config)) {
							
							// update the central Service Provider
							mutableServiceProvider.setLdapAuthService(ldapAuthService);
							
							// The incoming configuration is published before the capabilities
							// call, so it stays in effect if that call returns null.
							mutableServiceProvider.setConfiguration(config);
							currentConfiguration = config;
							
							// send OneLogin Config the LDAP capabilities
							config = sendLdapCapabilities();
							// The reply replaces the configuration only when it carries a valid
							// LDAP section.
							if (config != null && config.getLdapConfiguration() != null && config.getLdapConfiguration().isValid()) {
								mutableServiceProvider.setConfiguration(config);
								currentConfiguration = config;
							}
							
						}
					}
					break;
			
					case RUNNING:
					{
						try {
							
							// The diff is taken against the last accepted configuration. If it
							// throws, the running service and the stored configuration are left
							// untouched.
							ConfigurationDiff configDiff = ConfigurationDiff.create(currentConfiguration, config);
							
							if (configDiff.isLdapConfigurationDifferent()) {
								
								// The old service is stopped before the new one is started, so no
								// service exists between these steps. The state drops to
								// UNCONFIGURED so that a failed start leaves the manager
								// unconfigured, and the next reload then goes through the
								// UNCONFIGURED branch.
								stopServices(ldapAuthService);
								ldapAuthService = null;
							    currentState = FiniteState.UNCONFIGURED;
								
								if (startServices(config)) {
									// update the central Service Provider
									mutableServiceProvider.setLdapAuthService(ldapAuthService);
									
									mutableServiceProvider.setConfiguration(config);
									currentConfiguration = config;
									
									// send OneLogin Config the LDAP capabilities
									config = sendLdapCapabilities();
									// The reply replaces the configuration only when it carries a valid
									// LDAP section.
									if (config != null && config.getLdapConfiguration() != null && config.getLdapConfiguration().isValid()) {
										mutableServiceProvider.setConfiguration(config);
										currentConfiguration = config;
									}
								}
								else {
									// remove the central Service Reference
									mutableServiceProvider.setLdapAuthService(null);
									// On a failed restart the provider gets the new configuration,
									// but currentConfiguration keeps the last accepted one.
									mutableServiceProvider.setConfiguration(config);
								}
							}
							else {
															
								// update the Configuration
								currentConfiguration = config;
								
								// update the central Service Provider
								mutableServiceProvider.setLdapAuthService(ldapAuthService);
								mutableServiceProvider.setConfiguration(config);
								
							}
						
						} catch (ConfigurationException e) {
							LOGGER.error("Error getting ConfigurationDiff: reconfiguration of RUNNING LdapAuthService failed", e);
						}
					}
					break;
					
					default:
						LOGGER.warn("Ignoring Unhandled FiniteState: " + currentState);
						break;
					
				}//end switch
				
			}
			else {
				logMissingConfiguration(config.getLdapConfiguration());
			}
		}
		
		LOGGER.debug("Done Configuration LdapAuthServiceManager: new state=" + currentState);
		
	}//end handle
	
	
	/**
	 * Start the Ldap Auth Service according the data
	 * found in the passed in configuration.
	 * 
	 * @param config The configuration to use to start the services
	 * @return Whether the service was successfully created and started.
	 */
	private boolean startServices(Configuration config) {
		
		// The service is built in a local variable so the ldapAuthService field changes only once
		// a start is confirmed. On failure the field keeps its previous value, which on the
		// RUNNING path has just been set to null.
		LdapAuthService localLdapAuthService = null;
		
		// 1. Create the service instance from the configuration
		try {
			localLdapAuthService = createLdapAuthService(config);
		} catch (ConfigurationException e) {
			LOGGER.error("startPrimaryServices(): failed on: create LdapAuthService", e);
			// The local variable is still null here, so this stop call does nothing.
			stopServices(localLdapAuthService);
			localLdapAuthService = null;
			return false;
		}
				
		// 2. Start the LDAP Service
		try {
			localLdapAuthService.start();
		} catch (LifecycleException e) {
			LOGGER.error("startPrimaryServices(): failed on: start LdapAuthService", e);
			stopServices(localLdapAuthService);
			localLdapAuthService = null;
			return false;
		}
		// A start() that returns without throwing but leaves the service not started is treated as
		// a failure.
		if (!localLdapAuthService.isStarted()) {
			LOGGER.error("startPrimaryServices():  failed: LdapAuthService is not really started");
			stopServices(localLdapAuthService);
			localLdapAuthService = null;
			return false;
		}
		ldapAuthService = localLdapAuthService;
		
		// 3. Transition to RUNNING state
		currentState = FiniteState.RUNNING;
		LOGGER.info("startPrimaryServices(): successfully started Primary services");
		
		return true;
		
	}//end startServices
	
	
	/**
	 * Stop the Ldap Auth Service created from the OneLogin Connector Configuration
	 * 
	 * @param localLdapAuthService The LdapAuthService instance to stop
	 */
	private void stopServices(LdapAuthService localLdapAuthService) {
		try {
			// Accepts null and only stops a service that reports itself started.
			if (localLdapAuthService != null && localLdapAuthService.isStarted()) {
				localLdapAuthService.stop();
			}
		} catch (LifecycleException e) {
			LOGGER.error("Error on cleanup of LdapAuthService", e);
		}
	}//end stopServices
	

	/**
	 * Create the LDAP authentication service using
	 * the data within the provided OnPrem and passed in Configurations
	 * 
	 * @param config The state of configuration sent from the OneLogin Connector
	 * @throws ConfigurationException Thrown to indicate a failure to create the LdapAuthService instance
	 */
	private LdapAuthService createLdapAuthService(Configuration config) throws ConfigurationException {
		
		OnPremLdapConfiguration onPremLdapConfig = onPremConfig.getLdapConfiguration();
		LdapConfiguration ldapConfig = config.getLdapConfiguration();
				
		// The client configuration combines the on-prem LDAP settings, the LDAP section sent in
		// the configuration, and its advanced-mode flag.
		UnboundIdLdapClientConfig clientConfig = new UnboundIdLdapClientConfig(onPremLdapConfig, ldapConfig, config.isAdvancedMode());
		
		return new UnboundidLdapAuthService(clientConfig, mutableLdapConnectorStatus, notificationServiceManager);
		
	}//end createLdapAuthService
	
	
	/**
	 * Sends the Ldap capabilities back to the OneLogin Service
	 */
	private Configuration sendLdapCapabilities() {
		
		Configuration config = null;
		
		// The capacity equals the number of capabilities, and every capability is sent with its
		// default value.
		Map<DirectoryCapabilities, Boolean> ldapCapabilities = new HashMap<>(DirectoryCapabilities.values().length);
		try {
			
			final ConfigurationService confService = mutableServiceProvider.getConfigurationService();
			
			for (DirectoryCapabilities dc : DirectoryCapabilities.values()) {
				ldapCapabilities.put(dc, dc.getDefaultValue());
			}
			
			config = confService.sendCapabilitiesConfiguration(ldapCapabilities);
			
		} catch (ServiceProviderException e) {
			LOGGER.error("Error getting ConfigurationService: Capabilities can't be send", e);
		} catch (ConfigurationServiceException e) {
			LOGGER.error("Error sending Capabilities: ", e);
		}
		
		// Returns null if either the service lookup or the send fails. Callers then keep the
		// configuration they already set.
		return config;
		
	}//end sendLdapCapabilities
	
	
	/**
	 * Logs the content of any Missing Configuration information
	 * 
	 * @param ldapConfig The current Configuration information sent from OneLogin
	 */
	private void logMissingConfiguration(LdapConfiguration ldapConfig) {
		
		List<String> missingConfiguration = ldapConfig.getInvalidList();
		StringBuilder completeMessage = new StringBuilder();
		
		// Nothing is logged when the list is null or empty. For ["host", "port"] the log line is
		// "Connection configuration is not complete: host, port, Please complete directory
		// configuration."
		if (missingConfiguration != null && !missingConfiguration.isEmpty()) {
			completeMessage.append("Connection configuration is not complete: ");
			
			for (String message : missingConfiguration) {
				completeMessage.append(message).append(", ");
			}
			
			completeMessage.append("Please complete directory configuration.");
			
			LOGGER.error(completeMessage.toString());
		}

	}//end logMissingConfiguration

}//end StdLdapAuthServiceManager
